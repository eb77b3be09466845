/*
 * Writes the questions to a plain-text file at the given path, one block per question: its
 * provider id, its description, an "Options:" heading with two text lines per option, an
 * explanation when one is present, and a dashed separator. Every line ends with CR LF, and the
 * writer uses the platform default charset. Failures are printed to standard error and are not
 * rethrown.
 */
package app.export;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TextExporter implements QuestionExporter {
	public void export(ArrayList questions, HashMap images, HashMap sections, String path) {
		FileOutputStream fileOutput = null;
		try {
			String namespace = "";
			fileOutput = new FileOutputStream(path);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput));

			for (Iterator qIt = questions.iterator(); qIt.hasNext();) {
				// Each list element is cast to Question, so an element of any other type ends the
				// export through the catch below.
				Question q = (Question) qIt.next();

				writer.write(q.getProviderQuestionId() + ": \r\n");
				writer.write(q.getDescription() + "\r\n");

				writer.write("Options:\r\n");
				ArrayList options = q.getOptions();
				if (options != null && options.size() > 0)
					for (Iterator oIt = options.iterator(); oIt.hasNext();) {
						String[] option = (String[]) oIt.next();
						writer.write(option[0] + "\r\n");
						// When the second element is null, nothing is written for it, not even the
						// line break.
						writer.write(option[1] == null ? "" : option[1] + "\r\n");
					}

				if (q.getExplanation() != null && q.getExplanation().length() > 0) {
					writer.write("Explanation:\r\n");
					writer.write(q.getExplanation() + "\r\n");
				}

				writer.write("\r\n-----------------\r\n\r\n");
			}

			writer.flush();
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutput != null) try { fileOutput.close(); } catch (IOException ignored) {}
		}
	}
}
