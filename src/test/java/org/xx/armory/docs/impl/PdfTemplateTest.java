/*
 * Builds Document trees, renders them with PdfTemplate, and reads the PDF back with iText's
 * PdfReader, text extractor and content parser to check the result. The tests cover page counts,
 * title and author metadata, ${...} substitution from a TemplateContext, table rows repeated over
 * array values, and images referenced by "data:" keys. They also cover image placement above
 * following text, vertical centring in table cells, form-feed page breaks with default settings,
 * and skipping of blank images and rowless tables. render() supplies a shared font and size plus a
 * "strong" style, and positions() maps text and image to vertical coordinates on page 1 for the
 * layout checks.
 */
package org.xx.armory.docs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.xx.armory.docs.Breaker;
import org.xx.armory.docs.Document;
import org.xx.armory.docs.ElementProperties;
import org.xx.armory.docs.FullImg;
import org.xx.armory.docs.HyperLink;
import org.xx.armory.docs.Img;
import org.xx.armory.docs.PageBreaker;
import org.xx.armory.docs.Paragraph;
import org.xx.armory.docs.Table;
import org.xx.armory.docs.TableCell;
import org.xx.armory.docs.TableRow;
import org.xx.armory.docs.TemplateContext;
import org.xx.armory.docs.Text;

class PdfTemplateTest {
  /**
   * A TrueType font from Debian's fonts-dejavu-core, which scripts/start-dbs.sh installs.
   */
  private static final String FONT = System.getProperty("armory.font",
      "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

  /**
   * A 40 by 30 RGB image is all zero pixels when created, so this yields a small black PNG used as
   * the "logo" context value.
   */
  private static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  /**
   * A paragraph with an empty style holding a single text run.
   */
  private static Paragraph paragraph(String text) {
    Paragraph paragraph = new Paragraph("");
    paragraph.add(new Text(text, ""));
    return paragraph;
  }

  /**
   * Only the first constructor argument varies, giving each cell a relative width such as 3 for
   * "Item" against 1 for "Qty".
   */
  private static TableCell cell(int width, String text) {
    TableCell cell = new TableCell(width, 1, 1);
    cell.add(paragraph(text));
    return cell;
  }

  /**
   * The title and author passed here are checked through reader.getInfo(); the "strong" entry maps
   * a style name used by Text runs to bold properties.
   */
  private static PdfReader render(Document doc, TemplateContext context) throws Exception {
    ElementProperties properties = new ElementProperties();
    properties.put("font-family", FONT);
    properties.put("font-size", "10");
    ElementProperties bold = new ElementProperties();
    bold.put("font-weight", "bold");
    PdfTemplate template = new PdfTemplate(doc, "Report", "Armory", "Test", new String[] {"a", "b"}, properties,
        null, null, Map.of("strong", bold));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    template.render(out, context);
    return new PdfReader(out.toByteArray());
  }

  /**
   * The baseline height of each piece of text on page 1, and the bottom and top of its image under "image".
   */
  private static Map<String, float[]> positions(PdfReader reader) throws Exception {
    // Keys are the rendered strings plus "image", so a repeated string or a second image
    // overwrites the earlier entry.
    Map<String, float[]> ret = new HashMap<>();
    new PdfReaderContentParser(reader).processContent(1, new RenderListener() {
      @Override public void beginTextBlock() {
      }

      @Override public void renderText(TextRenderInfo info) {
        // PDF y values grow upward, so a larger baseline means higher on the page, which the
        // layout assertions rely on.
        ret.put(info.getText(), new float[] {info.getBaseline().getStartPoint().get(Vector.I2)});
      }

      @Override public void endTextBlock() {
      }

      @Override public void renderImage(ImageRenderInfo info) {
        Matrix ctm = info.getImageCTM();
        // I32 is the vertical translation and I22 the vertical scale of the image matrix, giving
        // the image's bottom and bottom plus height.
        ret.put("image", new float[] {ctm.get(Matrix.I32), ctm.get(Matrix.I32) + ctm.get(Matrix.I22)});
      }
    });
    return ret;
  }

  @Test
  void rendersDocumentWithRepeatedRows() throws Exception {
    Document doc = new Document();
    Paragraph intro = new Paragraph("");
    // name is in the context and unknown is not; the test expects the unknown placeholder to stay
    // as literal text.
    intro.add(new Text("Hello ${name}, ${unknown}", "strong"));
    intro.add(new HyperLink("home", "", "https://example.org/"));
    intro.add(new Breaker());
    // The part after "data:" names the context entry, here "logo" set below.
    intro.add(new Img("data:logo", ""));
    doc.add(intro);
    Table table = new Table("", 2);
    TableRow header = new TableRow();
    header.add(cell(3, "Item"));
    header.add(cell(1, "Qty"));
    // Placeholders bound to arrays make this row repeat once per element, pairing items and counts
    // by index: "fruit apple 3" and "fruit pear 5".
    TableRow repeated = new TableRow();
    repeated.add(cell(3, "fruit ${items}"));
    repeated.add(cell(1, "${counts}"));
    TableRow footer = new TableRow();
    footer.add(cell(3, "total"));
    footer.add(cell(1, "8"));
    table.add(header);
    table.add(repeated);
    table.add(footer);
    doc.add(table);
    // Outside the table the same array placeholder is expected to yield at least "after apple".
    doc.add(paragraph("after ${items}"));
    // The page break before the full-page image is what makes the document two pages long.
    doc.add(new PageBreaker());
    doc.add(new FullImg("data:logo"));

    TemplateContext context = new TemplateContext();
    context.put("name", "World");
    context.put("items", new String[] {"apple", "pear"});
    context.put("counts", new Integer[] {3, 5});
    context.put("logo", png());
    PdfReader reader = render(doc, context);

    assertEquals(2, reader.getNumberOfPages());
    assertEquals("Report", reader.getInfo().get("Title"));
    assertEquals("Armory", reader.getInfo().get("Author"));
    String text = PdfTextExtractor.getTextFromPage(reader, 1);
    assertTrue(text.contains("Hello World, ${unknown}"), text);
    // Opaque text: a fill opacity below 1 would need an ExtGState.
    assertNull(reader.getPageN(1).getAsDict(PdfName.RESOURCES).get(PdfName.EXTGSTATE));
    assertTrue(text.contains("fruit apple 3") && text.contains("fruit pear 5"), text);
    assertTrue(text.contains("after apple"), text);
  }

  @Test
  void placesImageAboveNextTextAndCentresCellTextVertically() throws Exception {
    Document doc = new Document();
    Paragraph withImage = new Paragraph("");
    withImage.add(new Img("data:logo", ""));
    withImage.add(new Text("after", ""));
    doc.add(withImage);
    Table table = new Table("", 2);
    TableRow row = new TableRow();
    // Two breaks put "top" and "bottom" on separate lines, making this cell taller than its
    // neighbour, so "mid" should lie between them vertically.
    TableCell tall = cell(1, "top");
    tall.get(0).add(new Breaker());
    tall.get(0).add(new Breaker());
    tall.get(0).add(new Text("bottom", ""));
    row.add(tall);
    row.add(cell(1, "mid"));
    table.add(row);
    doc.add(table);
    TemplateContext context = new TemplateContext();
    context.put("logo", png());
    Map<String, float[]> at = positions(render(doc, context));

    // The text baseline must lie below the image's bottom edge.
    assertTrue(at.get("after")[0] < at.get("image")[0], "text runs across the image");
    assertTrue(at.get("top")[0] > at.get("mid")[0] && at.get("mid")[0] > at.get("bottom")[0], "cell text not centred");
  }

  @Test
  void startsNewPageOnFormFeedWithDefaultFontWhenNoProperties() throws Exception {
    Document doc = new Document();
    Paragraph paragraph = paragraph("one");
    paragraph.add(new Text("\f", ""));
    paragraph.add(new Text("two", ""));
    doc.add(paragraph);
    // With every optional argument null the template falls back to a default font, and the
    // form-feed text starts page 2, which should hold only "two".
    PdfTemplate template = new PdfTemplate(doc, null, null, null, null, null, null, null, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    template.render(out, new TemplateContext());
    PdfReader reader = new PdfReader(out.toByteArray());

    assertEquals(2, reader.getNumberOfPages());
    assertEquals("two", PdfTextExtractor.getTextFromPage(reader, 2));
  }

  @Test
  void skipsImageWithBlankDataKeyAndTableWithoutRows() throws Exception {
    Document doc = new Document();
    Paragraph paragraph = paragraph("before");
    // A blank key after "data:" means the image is dropped, and the table with no rows adds
    // nothing, so one page holds just the paragraph.
    paragraph.add(new Img("data: ", ""));
    doc.add(paragraph);
    doc.add(new Table("", 2));
    PdfReader reader = render(doc, new TemplateContext());
    assertEquals(1, reader.getNumberOfPages());
    assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("before"));
  }
}
