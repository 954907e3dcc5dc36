package org.webrtc;

public interface ImageProcessor {

  /**
   * Returned by onProcess when the frame was not processed, so the capturer keeps its own texture.
   */
  int NOT_PROCESSED = -1;

  int onProcess(int textureId, long timestampNs, int width, int height, int rotation);

  boolean isRecording();

  void release();
}
