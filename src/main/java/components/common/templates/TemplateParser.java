package components.common.templates;

import components.base.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Fills ${name} and ${prefix.name} placeholders in a text template with rendered field values, and
 * loads or saves templates in tplEncoding.
 */
@XmlRootElement
public class TemplateParser extends FieldRenderer {
	
	/**
	 * Non-greedy, so each placeholder ends at its first closing brace. Group 2 holds the name
	 * between the braces.
	 */
	private static final String PLACEHOLDER = "(\\$\\{(.*?)\\})";
	private static final Pattern matchPlaceholder = Pattern.compile(PLACEHOLDER);
	private static final String REPLACEHOLDER = "\\$\\{%s\\}";
	
	private String template = "";
	private String parsed = "";
	
	protected String tplEncoding = "UTF-8";
	
	public synchronized String getTemplate() {
		return template;
	}

	public synchronized String getTplEncoding() {
		return tplEncoding;
	}

	public synchronized void setTplEncoding(String tplEncoding) {
		this.tplEncoding = tplEncoding;
	}

	public synchronized void setTemplate(String template) {
		this.template = template;
	}


	public synchronized String getParsed() {
		return parsed;
	}

	public synchronized void clearParsed() {
		parsed = "";
	}
	
	public void setHtmlLinefeeds() {
		// The lookbehind skips newlines that follow '>', so lines that already end in a tag get no
		// extra <br/>.
		parsed = parsed.replaceAll("(?<!>{1,1})\n", "<br/>\n");
	}
	
	public void setNoLinefeeds() {
		parsed = parsed.replaceAll("\n", "");
	}
	
	public void setLinefeeds() {
		parsed = parsed.replaceAll("<br>", "\n");
		parsed = parsed.replaceAll("<br/>", "\n");
	}

	public void setHtmlLinefeedsTpl() {
		template = template.replaceAll("(?<!>{1,1})\n", "<br/>\n");
	}
	
	public void escapeTpl() {
		template = StringUtils.escapeHtml(template);
	}
	
	public void unEscapeTpl() {
		template = StringUtils.unEscapeHtml(template);
	}

	public void setNoLinefeedsTpl() {
		template = template.replaceAll("\n", "");
	}
	
	public void setLinefeedsTpl() {
		template = template.replaceAll("<br>", "\n");
		template = template.replaceAll("<br/>", "\n");
	}

	
	/**
	 * Appends the current template to the parsed output and replaces all occurrences
	 * of ${<RenderField SourceName>} in it with the appropriate rendered value.
	 */
	public String parseTemplate() {
		removePlaceHolders();
		// Appends rather than replaces, so output from repeated calls accumulates until
		// clearParsed() or a load.
		parsed += template;
		Matcher matcher = matchPlaceholder.matcher(parsed);
		while (matcher.find()) {
			// Always true, since PLACEHOLDER defines exactly two groups.
			if (matcher.groupCount() == 2) {
				String value = "";
				String group = matcher.group(2);
				// Only the first two dot-separated parts are used, so "a.b.c" looks up prefix "a"
				// and name "b".
				String [] prefixSplit = group.split("\\.");
				RenderField f = null;
				if (prefixSplit.length > 1) {
					f = getFieldBySourceName(prefixSplit[0], prefixSplit[1]);
				} else {
					f = getFieldBySourceName(group);					
				}
				// An unknown field renders as an empty string, so its placeholder is removed.
				if (f != null) {
					value = f.render();
				}
				// All occurrences of this placeholder are replaced at once. The matcher keeps
				// scanning the text as it was before replacement, so a ${...} inside a rendered
				// value is never expanded.
				parsed = parsed.replaceAll(String.format(REPLACEHOLDER, Pattern.quote(group)) , Matcher.quoteReplacement(value));
			}
		}
		return parsed;
	}
	
	/**
	 * Replaces all occurrences of ${<RenderField SourceName>} in the handed over
	 * template with the appropriate rendered value.
	 * @param template the template text to fill in
	 * @return the filled in template
	 */
	public String parseTemplate(String template) {
		// Works on a local copy; the stored template and parsed output are left unchanged.
		removePlaceHolders();
		String parsed = template;
		Matcher matcher = matchPlaceholder.matcher(parsed);
		while (matcher.find()) {
			if (matcher.groupCount() == 2) {
				String value = "";
				String group = matcher.group(2);
				String [] prefixSplit = group.split("\\.");
				RenderField f = null;
				if (prefixSplit.length > 1) {
					f = getFieldBySourceName(prefixSplit[0], prefixSplit[1]);
				} else {
					f = getFieldBySourceName(group);					
				}
				if (f != null) {
					value = f.render();
				}
				parsed = parsed.replaceAll(String.format(REPLACEHOLDER, Pattern.quote(group)) , Matcher.quoteReplacement(value));
			}
		}
		return parsed;
	}
	
	public void addParsed(String append)
	{
		parsed += append;
	}
	
	/**
	 * Load the TPL from disk and return its trimmed content. Note: Nothing gets replaced!
	 * @param fileName Path and name of the TPL-File to open and read.
	 * @return The loaded template, trimmed.
	 * @throws IOException
	 */
	public String loadTemplateBody(String fileName) throws IOException {
		// Resets both template and parsed. The stored template keeps its whitespace; only the
		// returned copy is trimmed.
		try (FileInputStream inStream = new FileInputStream(fileName);
				InputStreamReader reader = new InputStreamReader(inStream, tplEncoding)) {
			char[] buffer = new char[1024];
			template = "";
			parsed = "";
			int count;
			// read() returns -1 at end of stream, which ends the loop.
			while ((count = reader.read(buffer, 0, buffer.length)) > 0)
			{
				template += new String(buffer, 0, count);
			}
		}
		return template.trim();
	}
	
	/**
	 * Stores the current templateBody to disk.
	 * @param fileName Path and name of the TPL-File to write.
	 * @throws IOException
	 */
	public void saveTemplateBody(String fileName) throws IOException {
		// Overwrites any existing file, encoding the text with tplEncoding.
		try (FileOutputStream outStream = new FileOutputStream(fileName);
				OutputStreamWriter writer = new OutputStreamWriter(outStream, tplEncoding)) {
			writer.write(template);
			writer.flush();
		}
	}
}
