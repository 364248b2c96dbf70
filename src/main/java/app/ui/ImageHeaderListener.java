/*
 * Sets the decoder's target size from the image header so the longer edge is at most 2048 pixels,
 * and asks for software-backed memory.
 */
package app.ui;

import android.graphics.ImageDecoder;


/**
 * Downsamples decoded images so the long edge is at most 2048 pixels.
 */
public final class ImageHeaderListener implements ImageDecoder.OnHeaderDecodedListener {

  @Override
  public final void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
    int w = info.getSize().getWidth();
    int h = info.getSize().getHeight();
    // The cap at 1 prevents upscaling. A 4096x1000 image gets scale 0.5 and becomes 2048x500,
    // while a 1000x800 image keeps scale 1.
    final float scale = Math.min(1.0F, 2048.0F / Math.max(w, h));
    // Math.max(1, ...) keeps a very thin image from being given a zero dimension.
    int targetW = Math.max(1, (int)(w * scale));
    int targetH = Math.max(1, (int)(h * scale));
    decoder.setTargetSize(targetW, targetH);
    // A software allocation keeps the pixels readable from the CPU, which hardware bitmaps do not
    // allow.
    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
  }
}
