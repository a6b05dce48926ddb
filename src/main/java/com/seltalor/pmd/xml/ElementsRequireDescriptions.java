package com.seltalor.pmd.xml;

import java.util.List;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;
import net.sourceforge.pmd.lang.xml.ast.XmlNode;
import net.sourceforge.pmd.lang.xml.rule.AbstractXmlRule;
import net.sourceforge.pmd.reporting.RuleContext;

/**
 * This class is the collection of logic which produces violations for a missed
 * description. It takes in input from PMD and returns specific information
 * regarding the identified issue within the scanned file.
 */
public class ElementsRequireDescriptions extends AbstractXmlRule {

    //PMD Hook Candidates
    //RuleContext ctx : This is a class that holds all the information
    //                  related to PMD and how to run the test.
    //Node node       : This an instanced item that is being tested by the test.
    
    private final static String TOKEN_DESCRIPTION = "description";
    private final static String TOKEN_FLOW = "flow";
    
    /**
     * This method selects every element, as apply filters them by Helper's list.
     */
    @Override
    protected RuleTargetSelector buildTargetSelector() {
        return RuleTargetSelector.forTypes(XmlNode.class);
    }

    /**
     * This method is the overall method that runs all the data processing and
     * testing throughout the object in memory. This means that all base
     * elements exist.
     */
    @Override
    public void apply(Node node, RuleContext ctx) {

        // If it doesn't have a description or one is needed and doesn't
        // have a long enough one, throw the violation.
        
        XmlNode data = (XmlNode) node;
        // True for every element except the root "flow" element.
        boolean isNotRootElement = false;
        // Becomes true when a long enough description is found, and that suppresses the violation.
        boolean hasDescription = false;
        
        // Helper returns true when the file is not a .flow-meta.xml file, so this skips non-flow
        // sources.
        if (Helper.isNotFlowMetadataFile(data)) {
            return;
        }
        
        // Only elements in Helper's allowed list are checked, so unlisted tags never get a
        // violation.
        if (!Helper.nodeAllowsDescription(data)) {
            return;
        }
        
        // The comparison ignores case, so "Flow" or "FLOW" is also treated as the root and
        // skipped.
        if (!data.getNode().getNodeName().equalsIgnoreCase(TOKEN_FLOW)) {
            isNotRootElement = true;
        }
        
        if (isNotRootElement) { // This only applies if it's not "flow" (the base) Element.
            //perform a deeper search.
            List<XmlNode> children = data.children(XmlNode.class).toList();
            for (XmlNode thisChild : children) {
                String childName = thisChild.getNode().getNodeName();
                // A null text content is read as empty, so it counts as too short instead of
                // throwing.
                String childText = thisChild.getNode().getTextContent() == null ? "" : thisChild.getNode().getTextContent();
                if (childName.equals(TOKEN_DESCRIPTION)) { //Char count of at least 10.
                    // At least 10 characters are needed, e.g. "Loads acct" (10) passes and "Loads
                    // acc" (9) does not; surrounding whitespace counts.
                    if (childText.length() >= 10) {
                        hasDescription = true;
                        break;
                    }
                }
            }
            if (hasDescription == false) {
                asCtx(ctx).addViolation(data);
            }
        }

    }

}
