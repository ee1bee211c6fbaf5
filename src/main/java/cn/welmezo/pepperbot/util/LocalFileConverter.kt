/*
 * Turns an uploaded file into a payload for upload: images and unrecognised types pass through
 * unchanged, and document, e-book, web, mail and spreadsheet formats become a UTF-8 Markdown or
 * CSV text payload named after a sanitised stem. convert picks an extractor by lowercased
 * extension. ZIP-based formats are read with readZipEntries and flattened with stripXMLTags, and
 * Markdown results pass through textToMarkdown, which normalises whitespace and adds a title
 * heading. Most extractors catch their own exceptions and fall back to scraped printable text or
 * an empty result, which later becomes a placeholder sentence. resizedImageUploadIfNeeded is a
 * separate entry point that shrinks and re-encodes oversized images.
 */
package cn.welmezo.pepperbot.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.Base64
import cn.welmezo.pepperbot.model.PendingUserUploadPayload
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.ZipInputStream

/**
 * Holds no state; every function works only on its arguments, so the two public entry points can
 * be called in any order and from any thread that may use the Android APIs involved.
 */
object LocalFileConverter {

    /**
     * The context is used only for PDFs, which need it to initialise PDFBox; without it a PDF is
     * reduced to scraped printable text.
     */
    fun convert(
        filename: String,
        mimeType: String,
        data: ByteArray,
        context: Context? = null,
    ): PendingUserUploadPayload {
        val ext = fileExtension(filename)
        if (isImageFile(filename, mimeType)) {
            return PendingUserUploadPayload(filename, mimeType, data)
        }
        // Legacy binary .doc and .ppt are not parsed, only scraped for printable characters, and
        // .xls becomes a one-column CSV of those lines; a DOCX with no text gives null, which
        // orEmpty turns into the placeholder text.
        return when (ext) {
            "pdf" -> markdownPayload(safeBaseName(filename), extractPDFText(data, context))
            "docx" -> markdownPayload(safeBaseName(filename), extractDOCXText(data).orEmpty())
            "epub" -> markdownPayload(safeBaseName(filename), extractEPUBMarkdown(data))
            "pptx" -> markdownPayload(safeBaseName(filename), extractPPTXText(data))
            "html", "htm" -> markdownPayload(safeBaseName(filename), htmlToMarkdown(data, safeBaseName(filename)))
            "eml" -> markdownPayload(safeBaseName(filename), extractEMLMarkdown(data, safeBaseName(filename)))
            "xlsx" -> csvPayload(safeBaseName(filename), extractXLSXCSV(data))
            "doc" -> markdownPayload(safeBaseName(filename), extractPrintableText(data))
            "odt" -> markdownPayload(safeBaseName(filename), extractODTText(data))
            "rtf" -> markdownPayload(safeBaseName(filename), extractRTFText(data))
            "ppt" -> markdownPayload(safeBaseName(filename), extractPrintableText(data))
            "xls" -> csvPayload(safeBaseName(filename), extractLegacySpreadsheetCSV(data))
            else -> PendingUserUploadPayload(filename, mimeType, data)
        }
    }

    /**
     * Takes the text after the last dot, so "archive.tar.GZ" gives "gz" and a name without a dot
     * gives an empty string, which falls to the pass-through branch.
     */
    private fun fileExtension(filename: String): String =
        filename.substringAfterLast('.', "").lowercase()

    /**
     * Builds the output stem; for "docs/My:Report?.docx" it gives "docs/My:Report?", then
     * "My:Report?", then "My_Report_", and finally "My_Report" after trimming.
     */
    private fun safeBaseName(filename: String): String {
        val withoutExt = filename.substringBeforeLast('.')
        // Only forward slashes count as directory separators here; a backslash survives to the
        // next step and becomes an underscore.
        val withoutDir = withoutExt.substringAfterLast('/')
        val safe = withoutDir.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_").trim('_', '.', ' ')
        // A name made only of dots, underscores, spaces or forbidden characters trims to nothing
        // and is named "converted".
        return safe.ifEmpty { "converted" }
    }

    private fun isImageFile(filename: String, mimeType: String): Boolean {
        val mime = mimeType.lowercase()
        if (mime.startsWith("image/")) return true
        return fileExtension(filename) in setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "tiff", "tif", "heic", "heif", "svg",
        )
    }

    /**
     * Every Markdown result goes through textToMarkdown again here, which cleans the text and puts
     * the stem on top as a level-one heading.
     */
    private fun markdownPayload(stem: String, markdown: String): PendingUserUploadPayload {
        val text = textToMarkdown(markdown, title = stem)
        return PendingUserUploadPayload(
            filename = "$stem.md",
            mimeType = "text/markdown",
            data = text.toByteArray(Charsets.UTF_8),
        )
    }

    private fun csvPayload(stem: String, csv: String): PendingUserUploadPayload {
        // The trim also drops the trailing newline the extractors add; when nothing was extracted
        // the file holds a single quoted message cell instead of being empty.
        val body = csv.trim().ifEmpty { "\"No spreadsheet text could be extracted.\"\n" }
        return PendingUserUploadPayload(
            filename = "$stem.csv",
            mimeType = "text/csv",
            data = body.toByteArray(Charsets.UTF_8),
        )
    }

    // ── Text helpers ──────────────────────────────────────────────────────────

    private fun cleanedText(value: String): String =
        value
            .replace("\u0000", "")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()

    /**
     * Normalises paragraphs: for "  a  \n\n\n b\n" the cleaning gives "a\n\n b", each paragraph's
     * lines are trimmed and blank ones dropped, so the body becomes "a\n\nb" and, with a title, "#
     * t\n\na\n\nb\n".
     */
    private fun textToMarkdown(text: String, title: String? = null): String {
        // An empty extraction is replaced by a placeholder sentence, so the produced file never
        // has an empty body.
        val body = cleanedText(text).ifEmpty { "No text could be extracted." }
        val paragraphs = body
            .split("\n\n")
            .map { paragraph ->
                paragraph
                    .lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString("\n")
            }
            .filter { it.isNotEmpty() }
        // Falls back to the cleaned body if every paragraph filtered out to nothing.
        val markdown = paragraphs.joinToString("\n\n").ifEmpty { body }
        val heading = if (!title.isNullOrEmpty()) "# $title\n\n" else ""
        return heading + markdown + "\n"
    }

    private fun decodeString(data: ByteArray): String {
        return try {
            // A reporting decoder throws on bytes that are not UTF-8, so Latin-1 takes over.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString()
        } catch (_: Exception) {
            // ISO-8859-1 maps every byte value to a character, so this branch turns any byte
            // sequence into a string and the UTF-8 lenient decode is only a last resort.
            try { String(data, Charsets.ISO_8859_1) } catch (_: Exception) { String(data, Charsets.UTF_8) }
        }
    }

    // ── XML/HTML text stripping ───────────────────────────────────────────────

    internal fun xmlDecoded(text: String): String {
        // Named entities are replaced before numeric references, and only the few listed names are
        // handled; any other named entity stays as literal text.
        var s = text
        s = s.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#9;", "\t")
            .replace("&#10;", "\n")
            .replace("&#13;", "\n")
            .replace("&nbsp;", " ")
        // Numeric char refs
        s = Regex("&#[xX]([0-9a-fA-F]+);").replace(s) { m ->
            val code = m.groupValues[1].toIntOrNull(16) ?: return@replace ""
            // Hex digits too long for an Int give null and are dropped, as are numbers beyond the
            // Unicode range, so "&#x110000;" disappears while "&#65;" becomes "A".
            if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else ""
        }
        s = Regex("&#([0-9]+);").replace(s) { m ->
            val code = m.groupValues[1].toIntOrNull() ?: return@replace ""
            if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else ""
        }
        return s
    }

    private fun stripXMLTags(xml: String): String {
        var s = xml
        // Closing block tags become newlines before the generic tag removal below, which would
        // otherwise turn them into mere spaces and run paragraphs together; only the lowercase
        // names listed are matched.
        s = s.replace(Regex("</(w:p|text:p|table:table-row|a:p|p|div|section|article|tr|li)>"), "\n")
        s = s.replace(Regex("<(br|w:br|text:line-break)\\b[^>]*>"), "\n")
        // An opening li tag starts a new line with a Markdown bullet, so list items stay readable
        // after the tags are gone.
        s = s.replace(Regex("<li\\b[^>]*>"), "\n- ")
        s = s.replace(Regex("<[^>]+>"), " ")
        // Entities are decoded only after all tags are removed, so a decoded "&lt;" is kept as
        // text rather than being stripped as a tag.
        s = xmlDecoded(s)
        // Runs of spaces and tabs collapse to one space, which also turns tabs inserted by callers
        // into single spaces.
        s = s.replace(Regex("[ \\t]+"), " ")
        return cleanedText(s)
    }

    // ── ZIP extraction ────────────────────────────────────────────────────────

    private fun readZipEntries(data: ByteArray): Map<String, ByteArray> {
        // The whole archive is unpacked into memory keyed by entry name; a later entry with a
        // repeated name replaces the earlier one.
        val entries = mutableMapOf<String, ByteArray>()
        try {
            ZipInputStream(ByteArrayInputStream(data)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) {
                        entries[entry.name] = zis.readBytes()
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
        } catch (_: Exception) { /* return whatever we read so far */ }
        return entries
    }

    // ── PDF ───────────────────────────────────────────────────────────────────

    private fun extractPDFText(data: ByteArray, context: Context?): String {
        if (context != null) {
            try {
                // PDFBox must be initialised with a context before loading a document; any failure
                // in init, load or stripping drops to the printable-text fallback below.
                PDFBoxResourceLoader.init(context)
                return PDDocument.load(data).use { doc ->
                    val text = PDFTextStripper().getText(doc)
                    cleanedText(text)
                }
            } catch (e: Exception) {
                // fall through to printable text fallback
            }
        }
        return extractPrintableText(data)
    }

    // ── HTML ──────────────────────────────────────────────────────────────────

    private fun htmlToMarkdown(data: ByteArray, title: String? = null): String {
        val rawHtml = decodeString(data)
        // Script and style blocks are removed first, with a lazy match that stops at the first
        // closing tag, so their code does not come out as text.
        val stripped = rawHtml
            .replace(Regex("<script\\b[^>]*>.*?</script>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
            .replace(Regex("<style\\b[^>]*>.*?</style>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)), "")
        val extracted = try {
            Html.fromHtml(stripped, Html.FROM_HTML_MODE_LEGACY).toString().let { cleanedText(it) }
        } catch (e: Exception) {
            // If the platform HTML parser throws, the regex-based stripper gives a rougher
            // plain-text result.
            stripXMLTags(stripped)
        }
        // With a title the result already carries a heading; without one, as in the EPUB and mail
        // paths, it is plain cleaned paragraphs.
        return textToMarkdown(extracted, title)
    }

    // ── DOCX ──────────────────────────────────────────────────────────────────

    private fun extractDOCXText(data: ByteArray): String? {
        val entries = readZipEntries(data)
        // The main document body comes first, followed by numbered header and footer parts 1 to 10
        // in pairs; names outside that range are not read.
        val targets = mutableListOf("word/document.xml")
        for (i in 1..10) {
            targets.add("word/header$i.xml")
            targets.add("word/footer$i.xml")
        }
        val parts = mutableListOf<String>()
        for (target in targets) {
            val entryData = entries[target] ?: continue
            var xml = decodeString(entryData)
            // Tab and carriage-return elements are rewritten before generic tag stripping, which
            // would otherwise collapse w:cr into a space and lose the line break.
            xml = xml.replace("<w:tab/>", "\t")
            xml = xml.replace(Regex("<w:(br|cr)\\b[^>]*>"), "\n")
            val text = stripXMLTags(xml)
            if (text.isNotEmpty()) parts.add(text)
        }
        // Returns null rather than an empty string when no part produced text.
        return cleanedText(parts.joinToString("\n\n")).ifEmpty { null }
    }

    // ── ODT ───────────────────────────────────────────────────────────────────

    private fun extractODTText(data: ByteArray): String {
        val entries = readZipEntries(data)
        // Only content.xml is read; a missing entry gives an empty string, which later becomes the
        // placeholder text.
        val contentXml = entries["content.xml"] ?: return ""
        return stripXMLTags(decodeString(contentXml))
    }

    // ── RTF ───────────────────────────────────────────────────────────────────

    private fun extractRTFText(data: ByteArray): String {
        var raw = decodeString(data)
        // Paragraph and tab words are converted before the generic rule on the next lines, which
        // would otherwise swallow them as plain spaces.
        raw = raw.replace(Regex("\\\\par\\b"), "\n")
        raw = raw.replace(Regex("\\\\tab"), "\t")
        // Removes any control word with an optional signed number and one delimiting space, so
        // "\fs24 Hello" becomes " Hello".
        raw = raw.replace(Regex("\\\\[a-zA-Z]+-?[0-9]* ?"), " ")
        // Hex-escaped characters are replaced by a space, not decoded, so accented letters written
        // that way are lost.
        raw = raw.replace(Regex("\\\\'[0-9a-fA-F]{2}"), " ")
        raw = raw.replace(Regex("[{}]"), " ")
        return cleanedText(raw)
    }

    // ── PPTX ──────────────────────────────────────────────────────────────────

    private fun extractPPTXText(data: ByteArray): String {
        val entries = readZipEntries(data)
        // Slides are ordered by the number in their path, so slide2 comes before slide10, where a
        // plain string sort would put slide10 first; the prefix also leaves out the _rels files
        // under ppt/slides.
        val slideKeys = entries.keys
            .filter { it.lowercase().startsWith("ppt/slides/slide") && it.lowercase().endsWith(".xml") }
            .sortedBy { it.filter(Char::isDigit).toIntOrNull() }
        val parts = slideKeys.mapIndexedNotNull { index, key ->
            val entryData = entries[key] ?: return@mapIndexedNotNull null
            var xml = decodeString(entryData)
            xml = xml.replace("</a:p>", "\n")
            val text = stripXMLTags(xml)
            // Headings number slides by sorted position, and an empty slide is skipped without
            // renumbering, so an empty second slide gives headings 1 and 3.
            if (text.isEmpty()) null else "## Slide ${index + 1}\n\n$text"
        }
        return cleanedText(parts.joinToString("\n\n"))
    }

    // ── EPUB ──────────────────────────────────────────────────────────────────

    private fun extractEPUBMarkdown(data: ByteArray): String {
        val entries = readZipEntries(data)
        // Content files are taken in alphabetical path order rather than reading order from the
        // package, so "ch10" sorts before "ch2".
        val contentKeys = entries.keys
            .filter {
                val lower = it.lowercase()
                lower.endsWith(".xhtml") || lower.endsWith(".html") || lower.endsWith(".htm")
            }
            .sorted()
        val docs = contentKeys.mapNotNull { key ->
            val entryData = entries[key] ?: return@mapNotNull null
            // Each HTML document is converted without a title, and documents with no text are
            // dropped.
            htmlToMarkdown(entryData).trim().ifEmpty { null }
        }
        return cleanedText(docs.joinToString("\n\n"))
    }

    // ── XLSX ──────────────────────────────────────────────────────────────────

    private fun extractXLSXCSV(data: ByteArray): String {
        val entries = readZipEntries(data)

        // Shared strings
        val sharedStrings = mutableListOf<String>()
        val ssData = entries["xl/sharedStrings.xml"]
        if (ssData != null) {
            val ssXml = decodeString(ssData)
            // The optional group keeps one list entry per si element even when it holds no t
            // element, so list positions match the shared-string indices cells refer to; only the
            // first t run of each entry is captured.
            val siPattern = Regex("<si>.*?(?:<t[^>/]*>(.*?)</t>.*?)?</si>", RegexOption.DOT_MATCHES_ALL)
            siPattern.findAll(ssXml).forEach { siMatch ->
                sharedStrings.add(xmlDecoded(siMatch.groupValues[1]))
            }
        }

        val sheetKeys = entries.keys
            .filter { it.lowercase().startsWith("xl/worksheets/sheet") && it.lowercase().endsWith(".xml") }
            .sortedBy { it.filter(Char::isDigit).toIntOrNull() }

        val rows = mutableListOf<String>()
        for ((sheetIndex, key) in sheetKeys.withIndex()) {
            // Sheets are separated by a blank line and each begins with a "Sheet","Sheet N" row,
            // numbered by sorted position.
            if (sheetIndex > 0) rows.add("")
            rows.add(csvRow(listOf("Sheet", "Sheet ${sheetIndex + 1}")))
            val sheetData = entries[key] ?: continue
            val xml = decodeString(sheetData)
            val rowPattern = Regex("<row[^>]*>(.*?)</row>", RegexOption.DOT_MATCHES_ALL)
            val cellPattern = Regex("<c\\b([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)
            rowPattern.findAll(xml).forEach { rowMatch ->
                val cellMap = mutableMapOf<Int, String>()
                cellPattern.findAll(rowMatch.groupValues[1]).forEach { cellMatch ->
                    val attrs = cellMatch.groupValues[1]
                    val content = cellMatch.groupValues[2]
                    // Requiring whitespace before the attribute name stops r= or t= from matching
                    // inside a longer attribute name.
                    val ref = Regex("\\sr=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: ""
                    val type = Regex("\\st=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: ""
                    val rawValue = Regex("<v>(.*?)</v>", RegexOption.DOT_MATCHES_ALL)
                        .find(content)?.groupValues?.get(1) ?: ""
                    val inlineText = Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
                        .findAll(content).joinToString("") { xmlDecoded(it.groupValues[1]) }
                    // "b" cells hold 0 or 1, "s" cells hold an index into the shared strings,
                    // "inlineStr" cells carry their own text, and anything else, such as numbers
                    // or cached formula results, is used as written.
                    val value = when (type) {
                        "b" -> if (rawValue == "1") "TRUE" else "FALSE"
                        "s" -> {
                            val idx = rawValue.toIntOrNull()
                            // An index that is not a number or is out of range keeps the raw value
                            // rather than failing.
                            if (idx != null && idx in sharedStrings.indices) sharedStrings[idx] else rawValue
                        }
                        "inlineStr" -> xmlDecoded(inlineText)
                        else -> xmlDecoded(rawValue)
                    }
                    val colIndex = columnIndexFromRef(ref)
                    // A cell without a usable reference goes into the slot equal to the number of
                    // cells already mapped in this row.
                    cellMap[colIndex ?: cellMap.size] = cleanedText(value)
                }
                // Rows with no cells produce no CSV line.
                if (cellMap.isEmpty()) return@forEach
                val lastCol = cellMap.keys.maxOrNull() ?: 0
                // Gaps between referenced columns become empty fields, so cells at A1 and C1 give
                // "x","","z".
                val cells = (0..lastCol).map { cellMap[it] ?: "" }
                rows.add(csvRow(cells))
            }
        }
        return rows.joinToString("\n") + "\n"
    }

    /**
     * Reads the column letters as a base-26 number with A as 1: "AB12" takes "AB", giving 1×26+2 =
     * 28, which is returned zero-based as 27.
     */
    private fun columnIndexFromRef(ref: String): Int? {
        val letters = ref.takeWhile { it.isLetter() }
        if (letters.isEmpty()) return null
        var index = 0
        for (ch in letters.uppercase()) {
            index = index * 26 + (ch.code - 'A'.code + 1)
        }
        // A reference starting with a non-letter returns null, and the clamp keeps the result from
        // going below zero.
        return maxOf(0, index - 1)
    }

    // ── Legacy XLS ────────────────────────────────────────────────────────────

    private fun extractLegacySpreadsheetCSV(data: ByteArray): String {
        // Each non-blank line of scraped text becomes a single-column CSV row, so no cell
        // structure survives.
        val text = extractPrintableText(data)
        val rows = text.lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { csvRow(listOf(it)) }
        if (rows.isEmpty()) return ""
        return rows.joinToString("\n") + "\n"
    }

    // ── CSV helpers ───────────────────────────────────────────────────────────

    private fun csvRow(columns: List<String>): String =
        columns.joinToString(",") { cell ->
            "\"${cell.replace("\"", "\"\"")}\""
        }

    // ── EML ───────────────────────────────────────────────────────────────────

    private data class EMLBody(val mime: String, val content: String)

    /**
     * Folded continuation lines are joined before splitting, so a header spread over several lines
     * is read as one value.
     */
    private fun parseHeaders(raw: String): Map<String, String> {
        val headers = mutableMapOf<String, String>()
        val normalized = raw.replace("\r\n", "\n").replace("\r", "\n")
        val unfolded = normalized.replace(Regex("\\n[ \\t]+"), " ")
        for (line in unfolded.lines()) {
            val colon = line.indexOf(':')
            if (colon < 0) continue
            val key = line.substring(0, colon).trim().lowercase()
            val value = line.substring(colon + 1).trim()
            // Keys are lowercased, and a repeated header such as Received keeps only its last
            // value.
            if (key.isNotEmpty()) headers[key] = value
        }
        return headers
    }

    /**
     * Base64 content is always read as UTF-8 whatever charset the headers declare; a malformed
     * payload, or an encoding such as 7bit, leaves the text unchanged.
     */
    private fun decodeTransferBody(body: String, encoding: String): String {
        return when (encoding.lowercase()) {
            "base64" -> {
                try {
                    val clean = body.replace(Regex("\\s+"), "")
                    String(Base64.decode(clean, Base64.DEFAULT), Charsets.UTF_8)
                } catch (_: Exception) { body }
            }
            "quoted-printable" -> decodeQuotedPrintable(body)
            else -> body
        }
    }

    private fun decodeQuotedPrintable(text: String): String {
        // Bytes first, then UTF-8 as in the base64 branch, so a multi-byte character stays whole.
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < text.length) {
            // An equals sign in the last two positions cannot start an escape and is written as a
            // literal character.
            if (text[i] == '=' && i + 2 < text.length) {
                val a = text[i + 1]
                val b = text[i + 2]
                // soft line break
                if (a == '\r' && b == '\n') { i += 3; continue }
                if (a == '\n') { i += 2; continue }
                val hex = "$a$b".toIntOrNull(16)
                // "caf=C3=A9" writes the bytes 63 61 66 C3 A9, which decode together below to
                // "café".
                if (hex != null) { bytes.write(hex); i += 3; continue }
            }
            bytes.write(text[i].toString().toByteArray(Charsets.UTF_8)); i++
        }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    /**
     * Picks the body to render, recursing into nested multipart sections; the transfer encoding is
     * applied to the whole body before it is split on the boundary.
     */
    private fun extractBestEMLBody(headers: Map<String, String>, body: String): EMLBody {
        val contentType = headers["content-type"]?.lowercase() ?: "text/plain"
        val encoding = headers["content-transfer-encoding"] ?: ""
        val decoded = decodeTransferBody(body, encoding)

        // Boundaries are case-sensitive, so match against the original header value
        val boundaryMatch = Regex("""boundary="?([^";]+)"?""", RegexOption.IGNORE_CASE)
            .find(headers["content-type"] ?: "")
        val boundary = boundaryMatch?.groupValues?.get(1)

        if (boundary != null) {
            val separator = "--$boundary"
            // The closing "--boundary--" leaves a part of just "--", which is skipped.
            val parts = decoded.split(separator)
            var bestHtml: String? = null
            var bestText: String? = null
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.isEmpty() || trimmed == "--") continue
                // Each part's headers end at its first blank line; this relies on the caller
                // having already turned CRLF into LF.
                val split = trimmed.split("\n\n")
                if (split.isEmpty()) continue
                val partHeaderText = split[0]
                val partBody = split.drop(1).joinToString("\n\n")
                val partHeaders = parseHeaders(partHeaderText)
                val result = extractBestEMLBody(partHeaders, partBody)
                // The first non-empty HTML part wins and stops the search, while for plain text
                // the last non-empty part seen is kept.
                if (result.mime == "text/html" && result.content.isNotEmpty()) {
                    bestHtml = result.content
                    break
                } else if (result.mime == "text/plain" && result.content.isNotEmpty()) {
                    bestText = result.content
                }
            }
            if (bestHtml != null) return EMLBody("text/html", bestHtml)
            if (bestText != null) return EMLBody("text/plain", bestText)
        }

        // Used when there is no boundary or no part produced text, in which case the whole decoded
        // body is returned as-is.
        return if (contentType.contains("text/html")) EMLBody("text/html", decoded) else EMLBody("text/plain", decoded)
    }

    private fun extractEMLMarkdown(data: ByteArray, fallbackStem: String): String {
        val raw = decodeString(data).replace("\r\n", "\n").replace("\r", "\n")
        // The top-level headers are everything before the first blank line, and the rest is
        // rejoined as the body.
        val parts = raw.split("\n\n")
        val headers = parseHeaders(parts.getOrElse(0) { "" })
        val body = extractBestEMLBody(headers, parts.drop(1).joinToString("\n\n"))
        // The subject, if present and non-blank, becomes the heading; otherwise the sanitised file
        // stem is used.
        val title = headers["subject"]?.trim()?.ifEmpty { null } ?: fallbackStem

        var out = "# $title\n\n"
        headers["from"]?.takeIf { it.isNotEmpty() }?.let { out += "- From: $it\n" }
        headers["to"]?.takeIf { it.isNotEmpty() }?.let { out += "- To: $it\n" }
        headers["date"]?.takeIf { it.isNotEmpty() }?.let { out += "- Date: $it\n" }
        out += "\n"

        // HTML bodies go through the HTML converter and plain bodies through the paragraph
        // normaliser, both without a second title.
        val bodyText = if (body.mime == "text/html") {
            htmlToMarkdown(body.content.toByteArray(Charsets.UTF_8)).trim()
        } else {
            textToMarkdown(body.content).trim()
        }
        out += bodyText
        return out + "\n"
    }

    // ── Printable fallback ────────────────────────────────────────────────────

    private fun extractPrintableText(data: ByteArray): String {
        val raw = decodeString(data)
        // Replaces each run of control characters, the 0x7F–0x9F range and the replacement
        // character with one space, keeping tab, LF and CR, so binary stretches of a legacy
        // document shrink to single gaps.
        val cleaned = raw.replace(Regex("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F-\\x9F\\uFFFD]+"), " ")
        return cleanedText(cleaned)
    }

    // ── Resize oversized images before upload ─────────────────────────────────

    fun resizedImageUploadIfNeeded(
        filename: String,
        mimeType: String,
        data: ByteArray,
        maxDimension: Int = 1024,
    ): PendingUserUploadPayload {
        // Non-image payloads are returned untouched.
        val mime = mimeType.trim().lowercase()
        if (!mime.startsWith("image/")) {
            return PendingUserUploadPayload(filename, mimeType, data)
        }

        // Decoded at a power-of-two subsample that still leaves the longest edge over maxDimension,
        // so a large photo does not run out of memory.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the dimensions without allocating pixels; if it fails the
        // sizes stay negative and the loop below never runs.
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        var sampleSize = 1
        // For a 4000×3000 image and a limit of 1024, halving to 2000 stays over the limit so the
        // sample becomes 2, while 1000 would not, so decoding happens at about 2000×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) > maxDimension) sampleSize *= 2
        val bitmap = try {
            BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } catch (e: Exception) {
            return PendingUserUploadPayload(filename, mimeType, data)
        } ?: return PendingUserUploadPayload(filename, mimeType, data)

        val longestEdge = maxOf(bitmap.width, bitmap.height)
        // Images already within the limit keep their original bytes and type, with no re-encoding.
        if (longestEdge <= maxDimension) {
            bitmap.recycle()
            return PendingUserUploadPayload(filename, mimeType, data)
        }

        // For a 2000×1500 decode, the scale is 1024/2000 = 0.512, giving 1024×768.
        val scale = maxDimension.toFloat() / longestEdge.toFloat()
        // Each side is at least 1, so very thin images do not round to a zero size, which
        // createScaledBitmap rejects.
        val newWidth = maxOf(1, (bitmap.width * scale).toInt())
        val newHeight = maxOf(1, (bitmap.height * scale).toInt())

        val resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        // The scaled size is smaller than the source here, so createScaledBitmap returns a new
        // bitmap and recycling the source does not affect resized.
        bitmap.recycle()

        val outputStream = ByteArrayOutputStream()
        val resultData: ByteArray
        val resultMime: String

        // PNG stays PNG, which keeps transparency; every other image type, such as WebP, GIF or
        // HEIC, is re-encoded as JPEG at quality 90.
        if (mime == "image/png") {
            resized.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            // If the encoder wrote nothing, the original upload is returned instead.
            resultData = if (outputStream.size() > 0) outputStream.toByteArray() else {
                resized.recycle(); return PendingUserUploadPayload(filename, mimeType, data)
            }
            resultMime = "image/png"
        } else {
            resized.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            resultData = if (outputStream.size() > 0) outputStream.toByteArray() else {
                resized.recycle(); return PendingUserUploadPayload(filename, mimeType, data)
            }
            resultMime = "image/jpeg"
        }

        resized.recycle()

        // The stem keeps any directory part, and a name without a dot is used whole, so
        // "photo.heic" becomes "photo.jpg".
        val stem = filename.substringBeforeLast('.')
        val outExtension = if (resultMime == "image/png") "png" else "jpg"
        val outFilename = "$stem.$outExtension"
        return PendingUserUploadPayload(outFilename, resultMime, resultData)
    }
}
