/*
 * Wraps an OkHttp request body so that writing it reports progress. writeTo sends the delegate's
 * bytes through CountingSink, which adds up each write and calls the listener with the running
 * total and the full length. The listener runs on whatever thread OkHttp uses to write the body.
 */
package live.vvid.util;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    //리스너를 위한 인터페이스 작성
    public interface ProgressListener {
        void onProgress(long bytesWritten, long contentLength);
    }


    private final RequestBody delegate;
    private final ProgressListener listener;

    //생성자로 요청파라미터, 리스너 대입
    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        // If the delegate cannot report its length, -1 is returned, and every progress call then
        // receives -1 as contentLength.
        try {
            //content의 전체 길이를 받아옴
            return delegate.contentLength();
        } catch (IOException e) {
            return -1;
        }
    }

    //여기서 이제 소켓을 통해서 작성하는 것을 지켜볼 sink를 연결해 줌
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        CountingSink countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // The flush is needed because the Okio buffer may still hold the last bytes. Without it
        // those bytes would not reach CountingSink, and the final call, where bytesWritten equals
        // contentLength, would never happen.
        bufferedSink.flush();
    }




    //실제 순서가 벌어지는 곳을 구현할 클래스
    protected final class CountingSink extends ForwardingSink {

        //작업현황을 위한 변수 작성
        private long bytesWritten = 0;

        //생성자 작성
        public CountingSink(Sink delegate) {
            super(delegate);
        }

        //데이터 송신이 실시될 때
        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // contentLength is asked again on every write; a 2048-byte body written in two
            // 1024-byte chunks reports (1024, 2048) and then (2048, 2048).
            super.write(source, byteCount);
            //데이터가 쓰이는 만큼 체크 해줌
            bytesWritten += byteCount;

            //리스너를 통해서 값을 전달
            listener.onProgress(bytesWritten, contentLength());
        }
    }
}
