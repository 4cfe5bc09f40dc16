/*
 * Renders a block-based document model into a PDF through iText, styling each element by merging
 * document-wide defaults with properties looked up by its whitespace-separated class names. render
 * walks the blocks in order: paragraphs and tables are built into iText elements, full images get
 * a page of their own sized to the image, and page breakers start a new default-sized page. Text
 * is filled in from the TemplateContext by replacing ${name} placeholders. While interpolating,
 * array values raise maxRepeatCount, and createPdfTable uses that to emit each table row once per
 * array item; repeatCount and maxRepeatCount are mutable instance fields shared by these methods
 * across every render call.
 */
package org.xx.armory.docs.impl;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.SysUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.docs.Block;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.ElementSize;
import org.xx.armory.docs.FullImg;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Img;
import org.xx.armory.docs.Inline;
import org.xx.armory.docs.PageBreaker;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.Template;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.Text;

public class PdfTemplate implements Template, AutoCloseable {
  /**
   * Matches ${name} where the name is letters, digits or underscores in any case, and only when no
   * $, { or } sits directly before or after it. So "${id}" matches, but "$${id}" and "${id}}" are
   * left as literal text. COMMENTS mode lets the pattern carry its own # notes and ignores the
   * whitespace in it.
   */
  private static final Pattern PLACE_HOLDER = Pattern.compile("(?<![${}]) # Leading chars.\n" +
                                                                 "\\$\\{([a-z0-9_]+)} # Placeholder name.\n" +
                                                                 "(?![${}]) # Tailing chars.\n",
                                                             Pattern.CASE_INSENSITIVE | Pattern.COMMENTS |
                                                             Pattern.DOTALL);
  private final String title;
  private final String author;
  private final String subject;
  /**
   * Holds the caller's array by reference, or an empty array when null was given; getKeywords
   * returns this same array.
   */
  private final String[] keywords;
  private final Document doc;
  /**
   * Defaults that every paragraph, text, image and table merges its class properties onto.
   */
  private final ElementProperties documentProperties;
  /**
   * Class name to properties maps for paragraphs and images, tables, and text runs; the
   * constructor puts their entries into new HashMaps.
   */
  private final Map<String, ElementProperties> paragraphProperties;
  private final Map<String, ElementProperties> tableProperties;
  private final Map<String, ElementProperties> textProperties;
  private Logger logger = LoggerFactory.getLogger(PdfTemplate.class);
  /**
   * Largest non-empty array length that interpolate has met since createPdfTable last reset it; a
   * table row is repeated until repeatCount reaches it.
   */
  private int maxRepeatCount;
  /**
   * Index of the current repetition of a table row; interpolate takes it modulo each array's
   * length to pick the item.
   */
  private int repeatCount;

  public PdfTemplate(
      Document doc,
      String title,
      String author,
      String subject,
      String[] keywords,
      ElementProperties documentProperties,
      Map<String, ElementProperties> paragraphProperties,
      Map<String, ElementProperties> tableProperties,
      Map<String, ElementProperties> textProperties) {
    Validators.notNull(doc, "doc");
    this.doc = doc;
    this.title = StringUtils.trimToEmpty(title);
    this.author = StringUtils.trimToEmpty(author);
    this.subject = StringUtils.trimToEmpty(subject);
    this.keywords = keywords == null ? new String[0] : keywords;
    // With no document properties, the only default is a font size of 9.
    if (documentProperties == null) {
      documentProperties = new ElementProperties();
      documentProperties.put("font-size", 9);
    }
    this.documentProperties = new ElementProperties(documentProperties);
    this.paragraphProperties =
        paragraphProperties != null ? new HashMap<>(paragraphProperties) : new HashMap<>();
    this.tableProperties =
        tableProperties != null ? new HashMap<>(tableProperties) : new HashMap<>();
    this.textProperties = textProperties != null ? new HashMap<>(textProperties) : new HashMap<>();
    repeatCount = 0;
    maxRepeatCount = 0;
  }

  /**
   * Looks up one entry per class name, in order, and leaves null where a name has no entry. For
   * example "title bold" gives [map.get("title"), map.get("bold")], while a blank or null class
   * name looks up the key "".
   */
  private static ElementProperties[] props(
      Map<String, ElementProperties> map,
      String className) {
    className = StringUtils.trimToEmpty(className);
    String[] classNames = className.isEmpty() ? new String[] { "" } : className.split("\\s+");
    ElementProperties[] ret = new ElementProperties[classNames.length];
    for (int i = 0; i < classNames.length; i++) {
      ret[i] = map.get(classNames[i].trim());
    }
    return ret;
  }

  /**
   * Matching ignores case and surrounding spaces; blank or unknown values give -1.
   */
  private static int alignment(String align) {
    align = StringUtils.trimToEmpty(align).toLowerCase();
    switch (align) {
      case "left":
        return Element.ALIGN_LEFT;
      case "center":
        return Element.ALIGN_CENTER;
      case "right":
        return Element.ALIGN_RIGHT;
      default:
        return -1;
    }
  }

  /**
   * Sets the top byte to 0xFF, so 0x336699 becomes 0xFF336699.
   */
  private static BaseColor bColor(int color) {
    // The color is RGB; without an alpha byte iText 5.5 would draw it fully transparent.
    return new BaseColor(color | 0xFF000000);
  }

  /**
   * True only for "bold" in any case with surrounding spaces trimmed; "bolder" or "700" give
   * false.
   */
  private static boolean bold(String fontWeight) {
    return StringUtils.trimToEmpty(fontWeight).toLowerCase().equals("bold");
  }

  private static boolean underline(String textDecoration) {
    return StringUtils.trimToEmpty(textDecoration).toLowerCase().equals("underline");
  }

  /**
   * Combines iText style bits; the one caller in this class always passes false for italic.
   */
  private static int style(boolean bold, boolean italic) {
    return (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
  }

  @Override public final String getTitle() {
    return title;
  }

  @Override public final String getAuthor() {
    return author;
  }

  @Override public final String getSubject() {
    return subject;
  }

  @Override public final String[] getKeywords() {
    return keywords;
  }

  /**
   * Metadata is added before open(), and keywords are joined with ", ". Each block is added in
   * document order.
   */
  @Override public void render(
      OutputStream out,
      TemplateContext context) throws IOException {
    Validators.notNull(out, "out");
    Validators.notNull(context, "context");
    com.itextpdf.text.Document pdfDoc = new com.itextpdf.text.Document();
    try {
      PdfWriter.getInstance(pdfDoc, out);
      pdfDoc.addAuthor(author);
      pdfDoc.addTitle(title);
      pdfDoc.addSubject(subject);
      pdfDoc.addKeywords(StringUtils.join(keywords, ", "));
      pdfDoc.addCreationDate();
      pdfDoc.open();
      // Kept so that pages after a full image, or after a page breaker, go back to the first page
      // size.
      Rectangle defaultPageSize = pdfDoc.getPageSize();
      // Set after a full image changes the page size, so that the next paragraph or table first
      // starts a new default-sized page.
      boolean resetPageSize = false;
      for (Block block : doc) {
        if (block instanceof Paragraph) {
          if (resetPageSize) {
            pdfDoc.setPageSize(defaultPageSize);
            pdfDoc.newPage();
            resetPageSize = false;
          }
          pdfDoc.add(createPdfParagraph((Paragraph) block, documentProperties, context));
        } else if (block instanceof Table) {
          if (resetPageSize) {
            pdfDoc.setPageSize(defaultPageSize);
            pdfDoc.newPage();
            resetPageSize = false;
          }
          pdfDoc.add(createPdfTable((Table) block, documentProperties, context));
        } else if (block instanceof FullImg) {
          // A null image means the data key was blank or unusable; a warning is logged and the
          // block adds nothing.
          Image fullImg = createFullImg((FullImg) block, context);
          if (fullImg != null) {
            float imgWidth = fullImg.getWidth();
            float imgHeight = fullImg.getHeight();
            // Adds 8 points of margin on each side: a 400 x 300 image gets a 416 x 316 page, with
            // the image placed at (8, 8).
            pdfDoc.setPageSize(new Rectangle(imgWidth + 16, imgHeight + 16));
            pdfDoc.newPage();
            fullImg.setAbsolutePosition(8, 8);
            pdfDoc.add(fullImg);
            resetPageSize = true;
          }
        } else if (block instanceof PageBreaker) {
          // Always restores the default size before starting the page, even when no full image
          // came before.
          pdfDoc.setPageSize(defaultPageSize);
          pdfDoc.newPage();
          resetPageSize = false;
        } else {
          // Thrown as is, not wrapped in IOException like DocumentException below.
          throw new IllegalStateException("unknown block: " + block);
        }
      }
      pdfDoc.close();
    } catch (DocumentException ex) {
      throw new IOException(ex);
    }
  }

  private void createBreaker(com.itextpdf.text.Paragraph p) throws DocumentException, IOException {
    p.add(Chunk.NEWLINE);
  }

  /**
   * Builds one run of the paragraph in a font whose size, weight and color come from the
   * paragraph's merged properties, extended by the text's class properties.
   */
  private void createText(
      com.itextpdf.text.Paragraph p,
      Text t,
      ElementProperties properties,
      TemplateContext context,
      BaseFont bf) throws DocumentException, IOException {
    ElementProperties ep = ElementProperties.extend(properties, props(textProperties, t.getClassName()));
    float fontSize = ep.getFloat("font-size");
    Font font = new Font(bf, fontSize, style(bold(ep.getString("font-weight")), false), bColor(ep
                                                                                                   .getInteger("color")));
    String itext = interpolate(context, t.getText());
    // A hyperlink uses the interpolated text, but its URL is set exactly as given.
    if (t instanceof HyperLink) {
      String url = ((HyperLink) t).getUrl();
      Anchor anchor = new Anchor(itext);
      anchor.setReference(url);
      p.add(anchor);
    } else if (itext.equals("\f")) {
      p.add(Chunk.NEXTPAGE);
    } else {
      Chunk chunk = new Chunk(itext, font);
      if (underline(ep.getString("text-decoration"))) {
        // Line thickness is 0.5 and the offset is a quarter of the font size below the baseline,
        // for example 3 points at size 12.
        chunk.setUnderline(0.5f, fontSize * -0.25f);
      }
      p.add(chunk);
    }
  }

  /**
   * Builds the result by copying the text between matches and substituting each placeholder. A
   * missing value keeps the placeholder as literal text, and a non-array value is appended as its
   * string form. For an array the item at repeatCount modulo its length is used, so with ["a",
   * "b", "c"] and repeatCount 4 the text gets "b"; an empty array adds nothing.
   */
  private String interpolate(
      TemplateContext context,
      String text) {
    StringBuilder buf = new StringBuilder();
    Matcher matcher = PLACE_HOLDER.matcher(text);
    int pos = 0;
    while (matcher.find()) {
      buf.append(text, pos, matcher.start());
      String key = matcher.group(1);
      Object value = context.get(key);
      if (value == null || !value.getClass().isArray()) {
        buf.append(value == null ? "${" + key + "}" : value);
      } else {
        int arrayLength = Array.getLength(value);
        if (arrayLength > 0) {
          // Records the longest array met, so the enclosing table row is emitted once per item of
          // that array.
          if (arrayLength > maxRepeatCount) {
            maxRepeatCount = arrayLength;
          }
          Object item = Array.get(value, repeatCount % arrayLength);
          buf.append(item);
        }
      }
      pos = matcher.end(0);
    }
    // Appends whatever follows the last placeholder, or the whole text when nothing matched.
    if (pos != text.length()) {
      buf.append(text.substring(pos));
    }
    return buf.toString();
  }

  /**
   * Adds an inline image. A src starting with "data:" names a context key whose value must be a
   * File or a byte array; any other value, or a blank key, logs a warning and adds nothing. Any
   * other src is resolved through SysUtils.getFileURL.
   */
  private void createImg(
      com.itextpdf.text.Paragraph p,
      Img img,
      ElementProperties properties,
      TemplateContext context) throws DocumentException, IOException {
    String src = img.getSrc();
    Image result;
    // Images take their class properties from the paragraph map; there is no separate map for
    // images.
    ElementProperties computedProperties = ElementProperties.extend(properties, props(paragraphProperties, img
                                                                                                              .getClassName()));
    if (StringUtils.startsWithIgnoreCase(src, "data:")) {
      String dataKey = src.substring("data:".length());
      if (StringUtils.isBlank(dataKey)) {
        logger.warn("illegal img data key");
        return;
      }
      Object imgDataObj = context.get(dataKey);
      if (imgDataObj instanceof File) {
        result = Image.getInstance(((File) imgDataObj).toURI().toURL());
      } else if (imgDataObj instanceof byte[]) {
        result = Image.getInstance((byte[]) imgDataObj);
      } else {
        logger.warn("illegal img data: key={},value={}", dataKey, imgDataObj);
        return;
      }
    } else {
      result = Image.getInstance(SysUtils.getFileURL(src));
    }
    logger.trace("img class: {}", img.getClassName());
    ElementSize width = computedProperties.getSize("width");
    ElementSize height = computedProperties.getSize("height");
    logger.trace("img width: {}", width);
    logger.trace("img height: {}", height);
    // Without text-align the image keeps iText's default alignment; -1 would set every flag.
    result.setAlignment(Math.max(alignment(computedProperties.getString("text-align")), Image.DEFAULT));
    result.setSpacingAfter(computedProperties.getFloat("margin-bottom"));
    result.setSpacingBefore(computedProperties.getFloat("margin-top"));
    // Fixed scaling is applied only when both width and height are in pixels; in any other case
    // the image keeps its own size and shrinks only when it is wider than the line.
    if (width.getType() == ElementSize.ElementSizeType.PIXEL &&
        height.getType() == ElementSize.ElementSizeType.PIXEL) {
      result.scaleAbsolute(width.getValue(), height.getValue());
    } else {
      result.setScaleToFitLineWhenOverflow(true);
    }
    p.add(result);
  }

  /**
   * Uses the same source rules as createImg, but returns null instead of logging and skipping, and
   * applies no styling or sizing.
   */
  private Image createFullImg(
      FullImg img,
      TemplateContext context) throws DocumentException, IOException {
    String src = img.getSrc();
    Image result;
    if (StringUtils.startsWithIgnoreCase(src, "data:")) {
      String dataKey = src.substring("data:".length());
      if (StringUtils.isBlank(dataKey)) {
        logger.warn("illegal img data key");
        return null;
      }
      Object imgDataObj = context.get(dataKey);
      if (imgDataObj instanceof File) {
        result = Image.getInstance(((File) imgDataObj).toURI().toURL());
      } else if (imgDataObj instanceof byte[]) {
        result = Image.getInstance((byte[]) imgDataObj);
      } else {
        logger.warn("illegal img data: key={},value={}", dataKey, imgDataObj);
        return null;
      }
    } else {
      result = Image.getInstance(SysUtils.getFileURL(src));
    }
    return result;
  }

  private com.itextpdf.text.Paragraph createPdfParagraph(
      Paragraph paragraph,
      ElementProperties properties,
      TemplateContext context) throws DocumentException, IOException {
    Validators.notNull(paragraph, "paragraph");
    Validators.notNull(properties, "properties");
    Validators.notNull(context, "context");
    com.itextpdf.text.Paragraph result = new com.itextpdf.text.Paragraph();
    ElementProperties computedProperties = ElementProperties.extend(properties, props(paragraphProperties, paragraph
                                                                                          .getClassName()));
    // Alignment, indents and spacing all come from the merged properties. The leading is 1.5 times
    // the font size, for example 13.5 at the default size of 9.
    result.setAlignment(alignment(computedProperties.getString("text-align")));
    result.setFirstLineIndent(computedProperties.getFloat("text-indent"));
    result.setIndentationLeft(computedProperties.getFloat("margin-left"));
    result.setIndentationRight(computedProperties.getFloat("margin-right"));
    result.setSpacingAfter(computedProperties.getFloat("margin-bottom"));
    result.setSpacingBefore(computedProperties.getFloat("margin-top"));
    result.setLeading(computedProperties.getFloat("font-size") * 1.5f);
    // The font family is loaded with Identity-H encoding and embedded, so characters outside
    // single-byte encodings render; without a font family iText's default font is used.
    String fontFamily = computedProperties.getString("font-family");
    BaseFont bf = fontFamily.isEmpty() ? BaseFont.createFont()
                                       : BaseFont.createFont(fontFamily, "Identity-H", true);
    // HyperLink is handled inside the Text branch. Inline kinds other than breaker, text and image
    // are logged and skipped.
    for (Inline e : paragraph) {
      if (e instanceof Breaker) {
        createBreaker(result);
      } else if (e instanceof Text) {
        createText(result, (Text) e, computedProperties, context, bf);
      } else if (e instanceof Img) {
        createImg(result, (Img) e, computedProperties, context);
      } else {
        logger.warn("cannot add {} to paragraph", e);
      }
    }
    return result;
  }

  private PdfPTable createPdfTable(
      Table table,
      ElementProperties properties,
      TemplateContext context) throws DocumentException, IOException {
    PdfPTable ret;
    int colsCount = table.getColumnsCount();
    // An empty table still needs one column to be built, of full width. Otherwise widths are read
    // from the first row's cells, so it must hold at least colsCount cells.
    if (table.isEmpty()) {
      ret = new PdfPTable(1);
    } else {
      ret = new PdfPTable(colsCount);
    }
    // Widths set below are relative: [1, 2, 1] gives columns of 25%, 50% and 25% of the full page
    // width.
    ret.setWidthPercentage(100);
    if (colsCount == 1 || table.isEmpty()) {
      ret.setWidths(new int[] { 1 });
    } else {
      int[] columnWidths = new int[colsCount];
      for (int i = 0; i < colsCount; i++) {
        columnWidths[i] = table.get(0).get(i).getWidth();
      }
      ret.setWidths(columnWidths);
    }
    // Table alignment reads the "align" key, not "text-align".
    ElementProperties tp = ElementProperties.extend(properties, props(tableProperties, table.getClassName()));
    ret.setHorizontalAlignment(alignment(tp.getString("align")));
    ret.setSpacingAfter(tp.getFloat("margin-bottom"));
    ret.setSpacingBefore(tp.getFloat("margin-top"));
    for (TableRow row : table) {
      // Reset before each row, so an array used in one row does not make the next row repeat.
      repeatCount = 0;
      maxRepeatCount = 0;
      // Repeat the row while array values in placeholders have items left.
      do {
        // Every cell is centered both ways, with no top padding and 5 points of bottom padding.
        for (TableCell cell : row) {
          PdfPCell pc = new PdfPCell();
          pc.setHorizontalAlignment(Element.ALIGN_CENTER);
          pc.setVerticalAlignment(Element.ALIGN_MIDDLE);
          pc.setPaddingTop(0);
          pc.setPaddingBottom(5);
          pc.setNoWrap(false);
          for (Paragraph p : cell) {
            // Cell paragraphs merge onto the properties passed in, not onto the table's class
            // properties.
            pc.addElement(createPdfParagraph(p, properties, context));
          }
          // Span values are read from the cell as given.
          pc.setColspan(cell.getColSpan());
          pc.setRowspan(cell.getRowSpan());
          ret.addCell(pc);
        }
        // The loop runs at least once, and maxRepeatCount is only known after that first pass. A
        // 3-item array emits the row three times with items 0, 1 and 2; a 2-item array in the same
        // row wraps round as a, b, a.
        repeatCount++;
      } while (repeatCount < maxRepeatCount);
    }
    // Text after the table, and the next render, start again from the first item.
    repeatCount = 0;
    maxRepeatCount = 0;
    return ret;
  }

  /**
   * Holds no resources; render opens and closes its own iText document.
   */
  @Override public void close() throws Exception {
  }
}
