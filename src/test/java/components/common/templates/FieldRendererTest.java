/*
 * Exercises FieldRenderer and its subclasses. Field definitions are saved to XML and loaded back
 * for each renderer type. Values are read from a bean by field or getter name, transformed by
 * functions on sub-fields and written back. TemplateParser replaces ${...} placeholders with
 * padded and formatted values. Device is the sample bean for all of these.
 */
package components.common.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.tplRenderer.CSVFile;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;
import components.common.tplRenderer.XLSFile;
import components.common.tplRenderer.XLSTemplate;
import components.common.tplRenderer.XMLFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FieldRendererTest {

	@TempDir
	Path dir;

	public static class Device {
		public String serial = "SN-1";
		public int pages = 1234567;
		public Date installed;
		private String model = "P500";
		/**
		 * A mutable list, so the get function on a sub-field has elements to pick from.
		 */
		public List<String> tags = new java.util.ArrayList<String>(List.of("a", "b", "c"));

		public String getModel() {
			return model;
		}

		public String describe() {
			return serial + "/" + model;
		}
	}

	@Test
	void definitionsRoundTripForEachRenderer() throws Exception {
		// Every renderer gets the same definitions; loading by class must return that class and
		// remember the path it was read from.
		FieldRenderer[] renderers = { new TemplateParser(), new HTMLDoc(), new HTMLTable(), new CSVFile(), new XMLFile(), new XLSFile(), new XLSTemplate() };
		for (FieldRenderer r : renderers) {
			r.setDateFormat("dd.MM.yyyy");
			r.addField("Serial", "serial", "Device", "", FieldTypes.String, null);
			// A second field in group dev; its ordinal is expected to be 2, its 1-based position.
			r.addField("Pages", "pages", "Device", "dev", FieldTypes.Integer, null).setLength(12);
			String path = dir.resolve(r.getClass().getSimpleName() + ".xml").toString();
			r.saveDefinition(path);
			FieldRenderer read = FieldRenderer.loadDefinition(path, r.getClass());
			assertEquals(r.getClass(), read.getClass());
			assertEquals(path, read.getTplPath());
			assertEquals("dd.MM.yyyy", read.getDateFormat());
			assertEquals(2, read.getFieldList().size());
			RenderField pages = read.getFieldByName("dev", "Pages");
			assertEquals(FieldTypes.Integer, pages.getType());
			assertEquals(12, pages.getLength());
			assertEquals(2, pages.getOrdinal());
		}
	}

	@Test
	void fieldsFromAndBackIntoABean() throws Exception {
		FieldRenderer r = new FieldRenderer();
		r.addField("Serial", "serial", "Device", "", FieldTypes.String, null);
		// A source name may name a getter, as with the private model field read through getModel.
		r.addField("Model", "getModel", "Device", "", FieldTypes.String, null);
		RenderField count = r.addField("Tags", "tags", "Device", "", FieldTypes.List, null);
		// Sub-fields under the list field call a function with params on their source: get with 1
		// on tags yields "b", and concat with "-x" on serial yields "SN-1-x".
		RenderField size = new RenderField("second", "tags", "", FieldTypes.String, null);
		size.setSourceClass("Device");
		size.setFunction("get");
		size.setParams("1");
		count.getSourceList().add(size);
		RenderField suffixed = new RenderField("suffixed", "serial", "", FieldTypes.String, null);
		suffixed.setSourceClass("Device");
		suffixed.setFunction("concat");
		suffixed.setParams("-x");
		count.getSourceList().add(suffixed);
		Device device = new Device();
		r.fillFieldValues(device, "");
		assertEquals("SN-1-x", suffixed.getValue());
		assertEquals("SN-1", r.getFieldValueBySourceName("serial"));
		assertEquals("P500", r.getFieldValueBySourceName("getModel"));
		assertEquals("b", size.getValue());

		r.setFieldValueBySourceName("serial", "SN-2");
		// Removing the Model and Tags fields leaves only Serial, so writing back sets only the
		// serial to SN-2.
		r.getFieldList().remove(1);
		r.getFieldList().remove(1);
		r.getFieldValues(device, "");
		assertEquals("SN-2", device.serial);

		FieldRenderer built = new FieldRenderer();
		// Fields built from the bean under group d must be readable by group and source name.
		built.buildFieldsFromBean(device, "d");
		assertEquals(1234567, built.getFieldValueBySourceName("d", "pages"));

		r.addField("Missing", "nosuchfield", "Device", "", FieldTypes.String, null);
		// An unknown source name must raise NoSuchFieldException naming that field.
		NoSuchFieldException missing = assertThrows(NoSuchFieldException.class, () -> r.fillFieldValues(device, ""));
		assertTrue(missing.getMessage().contains("nosuchfield"));
	}

	@Test
	void templateParserReplacesPlaceholders() throws Exception {
		TemplateParser p = new TemplateParser();
		// Length 8 pads "SN-1" with four trailing spaces.
		p.addField("Serial", "serial", "Device", "", FieldTypes.String, null).setLength(8);
		p.addField("Pages", "pages", "Device", "dev", FieldTypes.Integer, "#,##0");
		p.addField("Installed", "installed", "Device", "", FieldTypes.Date, "yyyy-MM-dd");
		Device d = new Device();
		d.installed = new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-01");
		p.fillFieldValues(d, "");
		p.setFieldValueBySourceName("dev", "pages", 1234567);
		p.setTemplate("[${serial}] ${dev.pages} on ${installed}, ${unknown}.\nnext");
		// The unknown placeholder becomes empty. DecimalFormat builds the expectation so it
		// follows the default locale's grouping.
		String expected = "[SN-1    ] " + new java.text.DecimalFormat("#,##0").format(1234567) + " on 2026-03-01, .\nnext";
		assertEquals(expected, p.parseTemplate());
		// HTML linefeeds put <br/> before each newline; setLinefeeds afterwards is expected to
		// leave two newlines.
		p.setHtmlLinefeeds();
		assertTrue(p.getParsed().contains(".<br/>\nnext"));
		p.setLinefeeds();
		assertTrue(p.getParsed().endsWith(".\n\nnext"));
		assertEquals("x SN-1     y", p.parseTemplate("x ${serial} y"));
		// An empty string stored into a Date field becomes null, and a date string is parsed and
		// reformatted with the field's pattern.
		p.setFieldValueBySourceName("installed", "");
		assertEquals(null, p.getFieldValueBySourceName("installed"));
		p.setFieldValueBySourceName("installed", "2026-03-02");
		assertEquals("x 2026-03-02 y", p.parseTemplate("x ${installed} y"));

		RenderField line = new RenderField("line", "", "", FieldTypes.String, null);
		RenderField part = new RenderField("part", "", "", FieldTypes.String, null);
		part.setValue("a;b");
		line.getInlineFieldList().add(part);
		// Rendering with ";" and "," turns the inline part's "a;b" into "a,b"; a field with
		// nothing set renders as an empty string.
		assertEquals("a,b", line.render(";", ","));
		assertEquals("", new RenderField().render());

		p.setTemplate("<b>a & b</b>");
		// Escaping and unescaping HTML entities must round-trip the template.
		p.escapeTpl();
		assertEquals("&lt;b&gt;a &amp; b&lt;/b&gt;", p.getTemplate());
		p.unEscapeTpl();
		assertEquals("<b>a & b</b>", p.getTemplate());

		String file = dir.resolve("body.tpl").toString();
		p.setTemplate("  Grüße ${serial}\n");
		p.saveTemplateBody(file);
		// The saved body reads back trimmed, with its non-ASCII letters intact.
		assertEquals("Grüße ${serial}", new TemplateParser().loadTemplateBody(file));
	}
}
