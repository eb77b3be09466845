package app.ui.review;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * NodeCellRenderer provides custom icon and tooltip information for a given tree node.
 */
public class NodeCellRenderer extends DefaultTreeCellRenderer  {
    //This is the only method defined by TreeCellRenderer
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,  boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value,  selected, expanded, leaf, row, hasFocus);
        NavNode node= (NavNode) value;
        setIcon(node.getIcon());
        setToolTipText(node.getDescription2());

        // If the node is disabled, also set the disabled icon
        setEnabled(node.isEnabled());
        setDisabledIcon(node.getDisabledIcon());

        return this;
    }

}
