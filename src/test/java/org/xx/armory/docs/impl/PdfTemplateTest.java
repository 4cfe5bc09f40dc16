package org.xx.armory.docs.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

  private static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  private static Paragraph paragraph(String text) {
    Paragraph paragraph = new Paragraph("");
    paragraph.add(new Text(text, ""));
    return paragraph;
  }

  private static TableCell cell(int width, String text) {
    TableCell cell = new TableCell(width, 1, 1);
    cell.add(paragraph(text));
    return cell;
  }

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

  @Test
  void rendersDocumentWithRepeatedRows() throws Exception {
    Document doc = new Document();
    Paragraph intro = new Paragraph("");
    intro.add(new Text("Hello ${name}, ${unknown}", "strong"));
    intro.add(new HyperLink("home", "", "https://example.org/"));
    intro.add(new Breaker());
    intro.add(new Img("data:logo", ""));
    doc.add(intro);
    Table table = new Table("", 2);
    TableRow header = new TableRow();
    header.add(cell(3, "Item"));
    header.add(cell(1, "Qty"));
    TableRow repeated = new TableRow();
    repeated.add(cell(3, "fruit ${items}"));
    repeated.add(cell(1, "${counts}"));
    table.add(header);
    table.add(repeated);
    doc.add(table);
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
  }

  @Test
  void skipsImageWithBlankDataKey() throws Exception {
    Document doc = new Document();
    Paragraph paragraph = paragraph("before");
    paragraph.add(new Img("data: ", ""));
    doc.add(paragraph);
    PdfReader reader = render(doc, new TemplateContext());
    assertEquals(1, reader.getNumberOfPages());
    assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("before"));
  }
}
