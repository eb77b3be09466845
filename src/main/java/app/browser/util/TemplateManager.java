/*
 * Keeps named text templates in a map and fills numbered $n$ placeholders with parameter strings;
 * one shared instance is built eagerly, and its constructor registers a single empty template.
 */
package app.browser.util;

import java.util.HashMap;

public class TemplateManager {
	HashMap templates = new HashMap(5);
	static TemplateManager instance = new TemplateManager();
	
	public synchronized static TemplateManager getInstance() {
		return instance;
	}
	
	private TemplateManager() {		
		String key = ("incompletetest");
		StringBuffer val = new StringBuffer();
		this.templates.put(key, val);
		System.out.println("Template Manager Digested: " + key + " :\r\n " + val);
	}
	
	
	public String fillTemplate(String templateName, String[] parameters) {
		// With no parameters the stored text comes back unchanged, or null for an unknown name.
		if (parameters == null || parameters.length == 0) {
			return  templates.get(templateName) ==null?null:templates.get(templateName).toString();
		}
		StringBuffer res = (StringBuffer) templates.get(templateName);
		if (res == null) return null;
		StringBuffer sb = new StringBuffer(res.toString());
		for (int i=0; i<parameters.length; i++) {
			// The parameter at index i replaces every $i+1$ marker, so "Hi $1$ and $1$" with
			// {"Al"} gives "Hi Al and Al".
			int pos = sb.indexOf("$" + (i + 1) + "$");
			while (pos >= 0) {
				sb.delete(pos, pos + ("$" + (i + 1) + "$").length());
				sb.insert(pos, parameters[i]);
				// Searching resumes after the inserted text, so a parameter containing its own
				// placeholder is not replaced again; a null parameter goes in as "null", whose
				// four characters match String.valueOf.
				pos = sb.indexOf("$" + (i + 1) + "$", pos + String.valueOf(parameters[i]).length());
			}
		}
		return sb.toString();
		
	}
	
	
	//test.
	public static void sampleRender(String[] args) {
		TemplateManager tm = new TemplateManager();
		String template = "reviewpostedemail.tmpl";
		String[] parameters = new String[]{"aaaaa", "bbbbb", "ccccc","ddddd","eeeee"};
		String s = tm.fillTemplate(template, parameters);
		System.out.println(s);
	}
}
