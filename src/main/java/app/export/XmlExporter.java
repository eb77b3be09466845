/*
 * Writes the questions as a UTF-8 XML document grouped by section, then saves each image's bytes
 * as a GIF file in the XML file's directory. The sections map gives each section name (key) and
 * its objective description (value). For each section, every question is scanned, and only those
 * whose section matches and which have options are written. Each section holds one objective,
 * numbered 1. The XML writer is closed before any image is written, and any exception is printed
 * rather than rethrown.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlExporter implements QuestionExporter {
	public void export(ArrayList questions, HashMap images, HashMap sections, String path) {
		try {
			String namespace = "";
			FileOutputStream fileOutput = new FileOutputStream(path);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput, "UTF-8"));
			try {
			
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
			writer.write("<" + namespace + "questions xmlns=\"http://www.quizmaker.example/schema/quizgame/questionLoader\">\r\n");

			// write section info
			for (Iterator i = sections.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				String sectionName = (String)entry.getKey();
				String objectiveDescription = (String)entry.getValue();

				writer.write("  <" + namespace + "section>\r\n");
				writer.write("      <" + namespace + "description><![CDATA[" + sectionName + "]]></" + namespace + "description>\r\n");
				writer.write("      <" + namespace + "objective number=\"1\">\r\n");
				writer.write("          <" + namespace + "description><![CDATA[" + objectiveDescription + "]]></" + namespace + "description>\r\n");
				// Because map keys are unique, a question is written at most once, under the one
				// section key equal to its section.
				for (Iterator qIt = questions.iterator(); qIt.hasNext();) {
					Question q = (Question) qIt.next();
					// only questions of this section that have options are written
					if (!sectionName.equals(q.getSection()) || q.getOptions() == null || q.getOptions().size() == 0)
						continue;
					writer.write("          <" + namespace + "question toughness=\"" + q.getToughness() + "\" providerQuestionId=\"" + q.getProviderQuestionId() + "\">\r\n");

					writer.write("              <" + namespace + "description><![CDATA[" + q.getDescription() + "]]></" + namespace + "description>\r\n");

					if (q.getFigures() != null && q.getFigures().size() > 0)
						for (Iterator gIt = q.getFigures().iterator(); gIt.hasNext();) {
							String figName = (String) gIt.next();
							writer.write("              <" + namespace + "figure>" + figName + "</" + namespace + "figure>\r\n");
						}

					if (q.getCode() != null && q.getCode().length() > 0) {
						writer.write("              <" + namespace + "code><![CDATA[" + q.getCode() + "]]></" + namespace + "code>\r\n");
					}

					ArrayList options = q.getOptions();
					if (options != null && options.size() > 0) {
						for (Iterator oIt = options.iterator(); oIt.hasNext();) {
							String[] option = (String[]) oIt.next();
							// Index 0 of an option array is read as the description, 1 as the
							// explanation and 2 as the correct flag, so each array needs at least
							// three elements; a null explanation is written as the text "null".
							writer.write("              <" + namespace + "option correct=\"" + option[2] + "\">\r\n");
							writer.write("                  <" + namespace + "description><![CDATA[" + option[0] + "]]></" + namespace + "description>\r\n");
							writer.write("                  <" + namespace + "explanation><![CDATA[" + option[1] + "]]></" + namespace + "explanation>\r\n");
							writer.write("              </" + namespace + "option>\r\n");
						}
					}

					// A null explanation gives an empty element, while an empty string gives an
					// empty CDATA section.
					writer.write("              <" + namespace + "explanation>" + (q.getExplanation() == null ? "" : ("<![CDATA[" + q.getExplanation() + "]]>")) + "</" + namespace
							+ "explanation>\r\n");

					writer.write("          </" + namespace + "question>\r\n");
				}

				writer.write("      </" + namespace + "objective>\r\n");
				writer.write("  </" + namespace + "section>\r\n");

			}

			writer.write("</" + namespace + "questions>");
			writer.flush();
			} finally {
				// Closing in finally releases the XML file even when a write fails, before the
				// outer catch reports the error.
				writer.close();
			}

			File targetFile = new File(path);
			File directory = targetFile.getParentFile();

			// write images as gif files next to the XML file
			for (Iterator i = images.keySet().iterator(); i.hasNext();) {
				String imageName = (String) i.next();
				// For a bare file name getParentFile returns null, and the image then resolves
				// against the working directory.
				File imageFile = new File(directory, imageName + ".gif");
				FileOutputStream imageOutput = new FileOutputStream(imageFile);
				try {
					byte[] imageContents = (byte[]) images.get(imageName);

					imageOutput.write(imageContents);
					imageOutput.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					imageOutput.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
