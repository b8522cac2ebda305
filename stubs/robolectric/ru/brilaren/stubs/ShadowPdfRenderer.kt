/*
 * Stand-in for Android's PDF renderer, which does not run under Robolectric: a Robolectric shadow
 * of android.graphics.pdf.PdfRenderer and its Page that hands on to Apache PDFBox for the page
 * count, the page size in points and drawing a page into the Bitmap. Used by the tests and the
 * example host (src/test/resources/robolectric.properties registers it).
 */
package ru.brilaren.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    lateinit var doc: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until doc.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer), ClassParameter.from(Int::class.java, index))
    }

    @Implementation
    fun close() = doc.close()

    @org.robolectric.annotation.RealObject
    lateinit var realRenderer: PdfRenderer
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation
    fun getIndex() = index

    @Implementation
    fun getWidth() = doc.getPage(index).cropBox.width.toInt()

    @Implementation
    fun getHeight() = doc.getPage(index).cropBox.height.toInt()

    /** Draws the page over what the bitmap holds, scaled to the bitmap's size. */
    @Implementation
    fun render(bitmap: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = bitmap.width; val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // PDFBox clears the page's area with the background colour first, so it draws into a
        // transparent image that then goes over the bitmap's pixels.
        val page = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val pg = page.createGraphics()
        pg.background = java.awt.Color(0, 0, 0, 0)
        val box = doc.getPage(index).cropBox
        pg.scale(w / box.width.toDouble(), h / box.height.toDouble())
        PDFRenderer(doc).renderPageToGraphics(index, pg)
        pg.dispose()
        val g = image.createGraphics()
        g.drawImage(page, 0, 0, null)
        g.dispose()
        image.getRGB(0, 0, w, h, pixels, 0, w)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {}
}
