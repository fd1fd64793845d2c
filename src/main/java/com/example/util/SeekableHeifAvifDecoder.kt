/*
 * Decodes HEIF and AVIF images for Coil from the file behind an ImageSource, scaling them toward
 * the requested size. Factory.create sniffs each fetched source with isHeifOrAvif, first by MIME
 * type and then by the ftyp brands read through isHeifOrAvifHeader, and only then builds a decoder
 * for it. decode picks ImageDecoder on API 28+ or BitmapFactory below it, then wraps the bitmap in
 * a BitmapDrawable. The isSampled flag is written inside the decode branches and read when the
 * result is built.
 */
package com.example.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import coil.ImageLoader
import coil.decode.DecodeResult
import coil.decode.DecodeUtils
import coil.decode.Decoder
import coil.decode.ImageSource
import coil.fetch.SourceResult
import coil.request.Options
import coil.size.Dimension
import coil.size.isOriginal
import kotlin.math.min
import kotlin.math.roundToInt
import okio.BufferedSource

/**
 * A Coil [Decoder] that decodes HEIF (`.heic` / `.heif`) and AVIF (`.avif`) images
 * from the original on-disk file.
 *
 * On API 28+ the file is handed to [ImageDecoder] via `ImageDecoder.createSource(file)`,
 * which needs a seekable input rather than a one-shot stream. On older versions
 * `ImageDecoder` doesn't exist, so it falls back to `BitmapFactory.decodeFile` and
 * throws a clear exception when the device can't decode the format.
 */
class SeekableHeifAvifDecoder(
    private val source: ImageSource,
    private val options: Options,
) : Decoder {

  /**
   * Both branches must set isSampled before the DecodeResult is built, because Coil uses that flag
   * to decide whether the bitmap matches the requested size.
   */
  override suspend fun decode(): DecodeResult {
    // Always go through the real file path (`source.file().toFile()`): ImageDecoder
    // needs a seekable source, and `ImageSource.file()` provides one.
    var isSampled = false
    // The use block closes the ImageSource once the bitmap has been produced, so the file is only
    // read inside it.
    val bitmap =
        source.use { imageSource ->
          val file = imageSource.file().toFile()
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val imageDecoderSource = ImageDecoder.createSource(file)
            // This header listener runs after the image header is parsed and before pixels are
            // decoded, so every target set here shapes the decode.
            ImageDecoder.decodeBitmap(imageDecoderSource) { decoder, info, _ ->
              // Honor `options.size`: scale the decoded bitmap to the requested size
              // instead of decoding at the file's native resolution.
              val srcWidth = info.size.width
              val srcHeight = info.size.height
              // A dimension that is not Dimension.Pixels falls back to the source size, so that
              // axis never drives the scaling.
              val dstWidth = if (options.size.isOriginal) srcWidth else (options.size.width as? Dimension.Pixels)?.px ?: srcWidth
              val dstHeight = if (options.size.isOriginal) srcHeight else (options.size.height as? Dimension.Pixels)?.px ?: srcHeight
              // A header that reports a zero size, or a request equal to the source size, leaves
              // the decoder at its native resolution.
              if (srcWidth > 0 && srcHeight > 0 && (srcWidth != dstWidth || srcHeight != dstHeight)) {
                // For a 4000x3000 image requested at 1000x1000, Scale.FIT takes the smaller ratio,
                // 0.25, which gives a 1000x750 target. Scale.FILL takes the larger ratio, about
                // 0.333, which gives roughly 1333x1000.
                var scale = DecodeUtils.computeSizeMultiplier(srcWidth, srcHeight, dstWidth, dstHeight, options.scale)
                if (options.allowInexactSize) {
                  // When an inexact size is allowed, the multiplier is capped at 1.0, so the image
                  // is never scaled up.
                  scale = scale.coerceAtMost(1.0)
                }
                isSampled = scale < 1.0
                // The target is set when downsampling. It is also set when an exact size is
                // required, where a multiplier above 1.0 makes the decoder upscale.
                if (isSampled || !options.allowInexactSize) {
                  // Rounding is clamped to at least 1 pixel so a tiny multiplier can never request
                  // a zero-sized bitmap.
                  val dw = (srcWidth * scale).roundToInt().coerceAtLeast(1)
                  val dh = (srcHeight * scale).roundToInt().coerceAtLeast(1)
                  decoder.setTargetSize(dw, dh)
                }
              }
              decoder.allocator =
                  if (options.config == Bitmap.Config.HARDWARE) ImageDecoder.ALLOCATOR_HARDWARE else ImageDecoder.ALLOCATOR_SOFTWARE
              // The low-RAM policy may decode to RGB_565, so it is only used when the
              // request allows RGB_565 (`options.allowRgb565`).
              decoder.memorySizePolicy =
                  if (options.allowRgb565) ImageDecoder.MEMORY_POLICY_LOW_RAM else ImageDecoder.MEMORY_POLICY_DEFAULT
              options.colorSpace?.let { decoder.setTargetColorSpace(it) }
              // Requesting an immutable bitmap is what allows the hardware allocator chosen above
              // to be used.
              decoder.isMutableRequired = false
            }
          } else {
            // API < 28 has no ImageDecoder: read the bounds first, then decode with
            // BitmapFactory, sampled down to the requested size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
            // returned. If the header can't be read, the bounds are non-positive and sampling is
            // skipped.
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val width = bounds.outWidth
            val height = bounds.outHeight
            val sampleOptions = BitmapFactory.Options().apply {
              inPreferredConfig = if (options.allowRgb565) Bitmap.Config.RGB_565 else options.config
              if (width > 0 && height > 0 && !options.size.isOriginal) {
                val dstWidth = (options.size.width as? Dimension.Pixels)?.px ?: width
                val dstHeight = (options.size.height as? Dimension.Pixels)?.px ?: height
                // For the same 4000x3000 image requested at 1000x1000, the per-axis power-of-two
                // factors are 4 and 2. FIT keeps the larger one, 4, so the decoded bitmap is
                // 1000x750 and isSampled becomes true.
                inSampleSize = DecodeUtils.calculateInSampleSize(width, height, dstWidth, dstHeight, options.scale)
                isSampled = inSampleSize > 1
              }
            }
            // BitmapFactory returns null when the device can't decode the format, and that null
            // becomes the exception below.
            BitmapFactory.decodeFile(file.absolutePath, sampleOptions)
                ?: throw IllegalStateException("Failed to decode HEIF/AVIF image file")
          }
        }
    return DecodeResult(
        drawable = BitmapDrawable(options.context.resources, bitmap),
        isSampled = isSampled,
    )
  }

  class Factory : Decoder.Factory {
    override fun create(result: SourceResult, options: Options, imageLoader: ImageLoader): Decoder? {
      // Returning null lets Coil offer the source to the next registered decoder.
      if (!isHeifOrAvif(result.source.source(), result.mimeType)) return null
      return SeekableHeifAvifDecoder(result.source, options)
    }

    /**
     * Every Factory instance is equal to every other and shares one hash code, so registering it
     * twice compares as the same factory.
     */
    override fun equals(other: Any?) = other is Factory
    override fun hashCode() = javaClass.hashCode()
  }

  companion object {
    private val HEIF_AVIF_MIMES =
        setOf(
            "image/avif",
            "image/avif-sequence",
            "image/heif",
            "image/heif-sequence",
            "image/heic",
            "image/heic-sequence",
        )

    /**
     * Brands that can appear in the HEIF/AVIF `ftyp` box, either as the major brand
     * at byte 8 or as one of the compatible brands following it.
     */
    private val HEIF_AVIF_BRANDS = setOf(
        "avif", "avis", // AVIF
        "heic", "heix", "hevc", "hevx", // HEIC/HEVC
        "mif1", "msf1", "miaf", // generic HEIF / container
    )

    /**
     * Returns true if the MIME type identifies HEIF/AVIF, otherwise peeks the start
     * of [source] and checks its `ftyp` box for HEIF/AVIF brands.
     */
    internal fun isHeifOrAvif(source: BufferedSource, mimeType: String?): Boolean {
      // A value such as "image/HEIC; charset=binary" is reduced to "image/heic" before the set
      // lookup.
      val normalizedMime = mimeType?.substringBefore(';')?.trim()?.lowercase()
      if (normalizedMime != null && normalizedMime in HEIF_AVIF_MIMES) return true

      return try {
        // peek reads ahead without consuming the source, so a decoder that is later created still
        // sees the file from its first byte.
        val peek = source.peek()
        // Read up to 64 bytes so compatible brands after the major brand can be scanned too.
        if (!peek.request(12L)) {
          false
        } else {
          val header = ByteArray(64)
          // bytesRead can be smaller than 64 for short files, so it is passed on as the length to
          // keep checks inside the filled part of the buffer.
          val bytesRead = peek.read(header, 0, header.size)
          isHeifOrAvifHeader(header, bytesRead)
        }
      } catch (e: Throwable) {
        // A read failure while sniffing just means "not HEIF/AVIF".
        false
      }
    }

    /**
     * Checks the first [length] bytes of [bytes] for an `ftyp` box with a HEIF/AVIF brand.
     *
     * Structure of a `ftyp` box (ISO 14496-12): size at 0..3 (big-endian uint32), type "ftyp" at 4..7,
     * major brand at 8..11, minor version at 12..15, then any number of
     * 4-byte compatible brands until the end of the box.
     */
    internal fun isHeifOrAvifHeader(bytes: ByteArray, length: Int = bytes.size): Boolean {
      if (length < 12) return false
      // The box type must sit at offsets 4 to 7, so a file whose first box is not ftyp is rejected
      // here.
      if (!(bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() && bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte())) return false
      val brandAt = { off: Int -> String(bytes, off, 4, Charsets.US_ASCII) }
      if (brandAt(8) in HEIF_AVIF_BRANDS) return true

      // Box size at 0..3 (uint32). Clamp the scan end to whichever is smaller of
      // `length` and the box size, so only populated bytes of the buffer are read.
      val boxSize =
        ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
      // A box size of 24 gives end 24, so only the compatible brands at 16 and 20 are scanned. A
      // size outside 16..64, including 0, falls back to the number of bytes read.
      val end = min(length, if (boxSize in 16..64) boxSize else length)
      var off = 16
      // Each step checks one 4-byte compatible brand and stops before a brand that would run past
      // end.
      while (off + 4 <= end) {
        if (brandAt(off) in HEIF_AVIF_BRANDS) return true
        off += 4
      }
      return false
    }
  }
}
