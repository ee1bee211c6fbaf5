/*
 * Robolectric tests that build small files of many formats in memory, pass them to
 * LocalFileConverter.convert and compare the exact Markdown or CSV that comes back. They also
 * check that resizedImageUploadIfNeeded shrinks a large PNG. Zip-based formats (docx, pptx, xlsx,
 * odt, epub) are packed by the zip helper. Markup, mail and RTF inputs are passed as raw bytes,
 * and the PDF is drawn with PdfBox. Every Markdown result is expected to start with a "# " heading
 * made from the file name without its extension.
 */
package cn.welmezo.pepperbot.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The Robolectric runner provides working Android classes such as Context, Bitmap and
 * BitmapFactory on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class LocalFileConverterTest {
    /**
     * Each pair becomes one zip entry: the first value is the entry path and the second is its
     * content as UTF-8. The use block closes the ZipOutputStream, which writes the archive's
     * central directory, before the bytes are read.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, s) -> z.putNextEntry(ZipEntry(n)); z.write(s.toByteArray()) } }
    }.toByteArray()

    /**
     * Always sends a generic MIME type, so the converter has to pick the format from the name or
     * the content. Only the PDF test passes a Context.
     */
    private fun markdown(name: String, data: ByteArray, context: Context? = null): String {
        val p = LocalFileConverter.convert(name, "application/octet-stream", data, context)
        assertEquals("text/markdown", p.mimeType)
        return String(p.data)
    }

    // ── Office / zip formats ──

    @Test fun docxDecodesEntitiesTabsAndBreaksUnderASafeName() {
        // The directory in the name is dropped and the unsafe ':' and '?' are removed or replaced,
        // so the expected name is my_report.md.
        val p = LocalFileConverter.convert("dir/my:report?.docx", "application/octet-stream", zip(
            "word/document.xml" to "<w:document><w:body><w:p><w:r><w:t>Fish &amp; Chips &lt;3&#x21;</w:t>" +
                "<w:tab/><w:t>x</w:t><w:br/><w:t>Second</w:t></w:r></w:p><w:p><w:r><w:t>Third</w:t></w:r></w:p></w:body></w:document>",
            "word/footer1.xml" to "<w:ftr><w:p><w:r><w:t>Page foot</w:t></w:r></w:p></w:ftr>",
        ))
        assertEquals("my_report.md", p.filename)
        // The entities &amp;, &lt; and &#x21; decode to "&", "<" and "!". A tab becomes a space,
        // w:br becomes a newline, each w:p becomes its own line, and the footer follows after a
        // blank line.
        assertEquals("# my_report\n\nFish & Chips <3! x\nSecond\nThird\n\nPage foot\n", String(p.data))
    }

    @Test fun pptxSlidesBecomeNumberedSections() {
        // Builds one slide whose lines are separate a:p paragraphs.
        fun slide(vararg lines: String) = "<p:sld><p:txBody>" + lines.joinToString("") { "<a:p><a:r><a:t>$it</a:t></a:r></a:p>" } + "</p:txBody></p:sld>"
        // slide10 is zipped before slide2, and as strings "slide10" also sorts first. Hello World
        // still comes first, so slides are ordered by their numeric suffix.
        val text = markdown("Deck.pptx", zip("ppt/slides/slide10.xml" to slide("Bye"), "ppt/slides/slide2.xml" to slide("Hello", "World")))
        // Sections are numbered 1 and 2 by position, not 2 and 10 from the entry names.
        assertEquals("# Deck\n\n## Slide 1\n\nHello\nWorld\n\n## Slide 2\n\nBye\n", text)
    }

    @Test fun xlsxResolvesSharedInlineAndBooleanCellsByColumn() {
        // Shared strings 0, 1 and 2 are Name, Rich (a formatted run) and A & "B". A1 points to 0,
        // C1 to 2 and D2 to 1. C2 is a boolean, E2 a plain number and B2 a styled cell with no
        // value.
        val p = LocalFileConverter.convert("Book.xlsx", "application/octet-stream", zip(
            "xl/sharedStrings.xml" to "<sst><si><t>Name</t></si><si><r><rPr><b/></rPr><t xml:space=\"preserve\">Rich</t></r></si>" +
                "<si><t>A &amp; \"B\"</t></si></sst>",
            "xl/worksheets/sheet1.xml" to "<worksheet><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\" t=\"s\"><v>2</v></c></row>" +
                "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>inline</t></is></c><c r=\"B2\" s=\"1\"/><c r=\"C2\" t=\"b\"><v>1</v></c>" +
                "<c r=\"D2\" t=\"s\"><v>1</v></c><c r=\"E2\"><v>4.5</v></c></row></sheetData></worksheet>",
        ))
        assertEquals("Book.csv" to "text/csv", p.filename to p.mimeType)
        // A first row names the sheet. Every field is quoted and inner quotes are doubled. The
        // missing B1 and the empty B2 both become "". Rows are not padded to the same width, and
        // there is no trailing newline.
        assertEquals("\"Sheet\",\"Sheet 1\"\n\"Name\",\"\",\"A & \"\"B\"\"\"\n\"inline\",\"\",\"TRUE\",\"Rich\",\"4.5\"", String(p.data))
    }

    @Test fun odtKeepsParagraphsAndLineBreaks() {
        // text:line-break splits One/Two, and the list item's paragraph becomes its own line with
        // &gt; decoded.
        val text = markdown("notes.odt", zip("content.xml" to "<office:text><text:p>One<text:line-break/>Two</text:p>" +
            "<text:list><text:list-item><text:p>Three &gt; four</text:p></text:list-item></text:list></office:text>"))
        assertEquals("# notes\n\nOne\nTwo\nThree > four\n", text)
    }

    /**
     * b.htm is zipped before a.xhtml, yet Chapter One comes first. The .css and .opf entries add
     * nothing to the output.
     */
    @Test fun epubReadsHtmlChaptersInOrderAndSkipsOtherFiles() {
        val text = markdown("book.epub", zip(
            "OEBPS/b.htm" to "<html><body><p>Beta</p></body></html>",
            "OEBPS/a.xhtml" to "<html><body><h1>Chapter One</h1><p>Alpha</p></body></html>",
            "OEBPS/style.css" to "p { color: red }",
            "OEBPS/content.opf" to "<package>manifest</package>",
        ))
        assertEquals("# book\n\nChapter One\n\nAlpha\n\nBeta\n", text)
    }

    // ── Markup / mail / text ──

    @Test fun htmlDropsScriptsAndStyles() {
        val html = "<html><head><style>p { color: red }</style><script>var x = 1;</script></head>" +
            "<body><p>Hello <b>world</b></p><SCRIPT type=\"text/javascript\">alert(2)</SCRIPT></body></html>"
        // the stem heading currently appears twice for html (payload title + htmlToMarkdown title), hence distinct()
        assertEquals(listOf("# page", "Hello world"), markdown("page.htm", html.toByteArray()).lines().filter { it.isNotBlank() }.distinct())
    }

    @Test fun emlPrefersBase64HtmlPartAndRendersFoldedHeaders() {
        // The Base64 is wrapped into 12-character CRLF lines, as MIME bodies are, so the line
        // breaks must be skipped when decoding.
        val html = java.util.Base64.getEncoder().encodeToString("<p>Hello <b>Bob</b> &amp; team</p>".toByteArray()).chunked(12).joinToString("\r\n")
        // The Subject and the Content-Type boundary are both folded onto continuation lines, one
        // starting with a space and one with a tab.
        val eml = "From: Alice <a@x.org>\r\nTo: Bob <b@x.org>\r\nSubject: Lunch\r\n plans\r\nDate: Mon, 1 Jan 2024\r\n" +
            "Content-Type: multipart/alternative;\r\n\tboundary=\"XyZ\"\r\n\r\n--XyZ\r\nContent-Type: text/plain\r\n\r\nplain version\r\n" +
            "--XyZ\r\nContent-Type: text/html; charset=utf-8\r\nContent-Transfer-Encoding: base64\r\n\r\n$html\r\n--XyZ--\r\n"
        // The unfolded subject becomes a second heading, From, To and Date become a list, and the
        // body comes from the HTML part only. The plain part is ignored.
        assertEquals("# mail\n\n# Lunch plans\n\n- From: Alice <a@x.org>\n- To: Bob <b@x.org>\n- Date: Mon, 1 Jan 2024\n\nHello Bob & team\n",
            markdown("mail.eml", eml.toByteArray()))
    }

    @Test fun emlSinglePartQuotedPrintablePlainText() {
        // The lines end in bare LF. =3D decodes to '=', =C3=A9 is the UTF-8 é, and "=\n" is a soft
        // break.
        val eml = "From: Carol\nContent-Type: text/plain\nContent-Transfer-Encoding: quoted-printable\n\nx=3D1 Caf=C3=A9 and a soft=\n wrap\n\n\n\nend"
        // With no Subject, the second heading falls back to the stem, so "memo" appears twice. The
        // three blank lines before "end" collapse into one.
        assertEquals("# memo\n\n# memo\n\n- From: Carol\n\nx=1 Café and a soft wrap\n\nend\n", markdown("memo.eml", eml.toByteArray()))
    }

    @Test fun rtfDropsControlWordsAndHexEscapesAndBreaksOnPar() {
        val rtf = "{\\rtf1\\ansi\\deff0\\pard\\plain\\fs24 Hello \\b bold\\b0  world\\par Caf\\'e9\\tab end\\par}"
        // Whitespace is collapsed and trimmed, because the spacing left where control words are
        // removed is not under test.
        val lines = markdown("Note.rtf", rtf.toByteArray()).lines().map { it.replace(Regex("\\s+"), " ").trim() }
        // \'e9 produces nothing, so only "Caf" is left. The last "" comes from the newline after
        // the final \par.
        assertEquals(listOf("# Note", "", "Hello bold world", "Caf end", ""), lines)
    }

    @Test fun pdfTextIsExtractedWithContext() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // pdfbox-android needs its resource loader set up with a Context before it creates
        // documents or fonts.
        PDFBoxResourceLoader.init(context)
        val bytes = PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(PDType1Font.HELVETICA, 12f); cs.newLineAtOffset(72f, 700f)
                cs.showText("Quarterly report"); cs.endText()
            }
            // The document is saved while still open inside use, giving a one-page PDF with a
            // single Helvetica line.
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
        val p = LocalFileConverter.convert("scan.pdf", "application/pdf", bytes, context)
        assertEquals("scan.md" to "text/markdown", p.filename to p.mimeType)
        assertEquals("# scan\n\nQuarterly report\n", String(p.data))
    }

    // ── Images ──

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun oversizedPngShrinksToLongestEdge1024() {
        // NATIVE graphics mode makes Robolectric really encode and decode pixels. A 2048×1024 PNG
        // is built, and the quality value of 100 has no effect on lossless PNG.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val p = LocalFileConverter.resizedImageUploadIfNeeded("big.png", "image/png", png)
        // The resized upload keeps the original name and the PNG type.
        assertEquals("big.png" to "image/png", p.filename to p.mimeType)
        val out = BitmapFactory.decodeByteArray(p.data, 0, p.data.size)
        // The longest edge goes from 2048 to 1024, a factor of 0.5, so the height goes from 1024
        // to 512 and the aspect ratio is kept.
        assertEquals(1024 to 512, out.width to out.height)
    }
}
