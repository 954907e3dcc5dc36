package org.webrtc;

public interface ImageProcessor {

  /**
   * Implicitly public static final, like every interface field.
   */
  int NOT_PROCESSED = -1;

  int onProcess(int textureId, long timestampNs, int width, int height, int rotation);

  boolean isRecording();

  void release();
}
