package app.export;

// Marks a writer of Question lists. The writers name their method writeOutput or export,
// each taking (questions, map, map, output path), so no method is declared here.
public interface QuestionExporter {
}
