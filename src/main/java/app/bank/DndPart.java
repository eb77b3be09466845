/*
 * Answer part of a drag and drop question: its panel.
 */
package app.bank;

import java.util.Objects;

public class DndPart extends BankEntity implements AnswerSpec {

	private DndPanelInfo panelInfo;

	public DndPanelInfo getPanelInfo() {
		return panelInfo;
	}

	public void setPanelInfo(DndPanelInfo panelInfo) {
		this.panelInfo = panelInfo;
	}

	public String compareContents(AnswerSpec other) {
		DndPanelInfo o = other instanceof DndPart ? ((DndPart)other).getPanelInfo() : null;
		if (panelInfo == null || o == null) return panelInfo == o && other instanceof DndPart ? "" : "DND,";
		// the answers are compared as getDependentAnswers gives them, so that movable arrays compare by content
		return Objects.equals(panelInfo.getComponents(), o.getComponents()) && panelInfo.isOptionsDependent() == o.isOptionsDependent()
				&& panelInfo.getDependentAnswers().equals(o.getDependentAnswers()) ? "" : "DND,";
	}
}
