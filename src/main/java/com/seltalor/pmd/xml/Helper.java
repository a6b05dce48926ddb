package com.seltalor.pmd.xml;

import java.util.ArrayList;
import java.util.Arrays;

import net.sourceforge.pmd.lang.xml.ast.XmlNode;

/**
 * Static checks shared by the flow XML rules; it holds no state beyond constant lookup data.
 */
public class Helper {

        
        /**
         * The match is exact and case-sensitive; a new description-bearing element must be added
         * here to be checked.
         */
        private final static ArrayList<String> FLOW_DESCRIPTION_ELEMENTS = new ArrayList<String>(
                Arrays.asList("actionCalls",
                        "apexPluginCalls",
                        "assignments",
                        "choices",
                        "collectionProcessors",
                        "constants",
                        "decisions",
                        "formulas",
                        "loops",
                        "recordCreates",
                        "recordDeletes",
                        "recordLookups",
                        "recordRollbacks",
                        "recordUpdates",
                        "screens",
                        "subflows",
                        "textTemplates",
                        "transforms",
                        "variables",
                        "waits"
                        )
        );

        /**
         * This string is the identifier for the Salesforce unique flow file
         * extentions that exist.
         */
        private final static String SOURCE_FILEEXTENTION = ".flow-meta.xml";
        
    /**
     * This method returns a boolean to indicate whether or not the current
     * element allows a description or not.
     *
     * @return boolean | Should this element have or not contain a description?
     */
    public static boolean nodeAllowsDescription(XmlNode data) {
        /*Officially allowed elements for descriptions:
          * actionCalls
          * apexPluginCalls
          * assignments
          * choices
          * collectionProcessors
          * constants
          * decisions
          * formulas
          * loops
          * recordCreates
          * recordDeletes
          * recordLookups
          * recordRollbacks
          * recordUpdates
          * screens
          * subflows
          * textTemplates
          * transforms
          * variables
          * waits
         */
        try {
            // A node with no DOM node yields an NPE, which is caught below and treated as not
            // allowing a description.
            String targetElement = data.getNode().getNodeName();
            return (FLOW_DESCRIPTION_ELEMENTS.contains(targetElement));
        } catch (NullPointerException failureToGetContext) {
        }
        return false;
    }
    
    /**
     * This method returns true if the input is NOT from a flow-meta.xml file.
     * @return boolean | Is this node from a source other than a flow-meta.xml?
     */
    public static boolean isNotFlowMetadataFile(XmlNode data) {
        // The empty default means a missing file name counts as not a flow file, so the node is
        // skipped.
        String fileName = "";

        try {
            fileName = data.getTextDocument().getFileId().getFileName();
        } catch (NullPointerException npeError) {
            //empty value on fileName already to handle.
        }
        // The result is negated: true means the name lacks ".flow-meta.xml" and callers should
        // skip the node.
        return (!fileName.contains(SOURCE_FILEEXTENTION));
    }
}
