package app.export;

import java.util.ArrayList;
import java.util.Collection;

// A question as read by the parsers and written by the exporters; not app.bank.Question.
// The parsers set stem and options; other fields are filled in by code of this package.
public class Question {
	String id;
	String providerQuestionId;
	String topic;
	String section;
	String stem;
	boolean stemHtml;
	String body;
	boolean bodyHtml;
	String exhibit;
	boolean exhibitHtml;
	String description;
	String code;
	Collection figures;
	// each option is String[] {text, explanation, "true"/"false" for correct}
	ArrayList options;
	String explanation;
	int toughness;

	public Question() {
	}
	public String getId() {
		return id;
	}
	public String getProviderQuestionId() {
		return providerQuestionId;
	}
	public String getTopic() {
		return topic;
	}
	public String getSection() {
		return section;
	}
	public String getStem() {
		return stem;
	}
	public void setStem(String stem) {
		this.stem = stem;
	}
	public boolean isStemHtml() {
		return stemHtml;
	}
	public String getBody() {
		return body;
	}
	public boolean isBodyHtml() {
		return bodyHtml;
	}
	public String getExhibit() {
		return exhibit;
	}
	public boolean isExhibitHtml() {
		return exhibitHtml;
	}
	public String getDescription() {
		return description;
	}
	public String getCode() {
		return code;
	}
	public Collection getFigures() {
		return figures;
	}
	public ArrayList getOptions() {
		return options;
	}
	public void setOptions(ArrayList options) {
		this.options = options;
	}
	public String getExplanation() {
		return explanation;
	}
	public int getToughness() {
		return toughness;
	}
}
