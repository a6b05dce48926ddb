package com.seltalor.pmd.xml;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;
import net.sourceforge.pmd.lang.xml.ast.XmlNode;
import net.sourceforge.pmd.lang.xml.rule.AbstractXmlRule;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;
import net.sourceforge.pmd.reporting.RuleContext;

/**
 * This class is the collection of logic which produces violations for a
 * variable name not meeting/following the standard. It takes in input from PMD
 * and returns specific information regarding the identified issue within the
 * scanned file. It also will have a set of properties that can be specified by
 * the user through the config file ( or not ).
 */
public class VariableNamesMustFollowStandard extends AbstractXmlRule {

    //PMD Hook Candidates
    //RuleContext ctx : This is a class that holds all the information
    //                  related to PMD and how to run the test.
    //Node node       : This an instanced item that is being tested by the test.

    /**
     * This section is the tokens of the node tests
     */
    private static final String                     NODE_VARIABLES              = "variables";

    /**
     * The name child is matched exactly and case-sensitively.
     */
    private static final String                     NODE_CHILD_NAME             = "name";

    /**
     * This section defines all the properties that are used by subsequent code
     * and some algorithms.
     */
    private static final PropertyDescriptor<String> PROPERTY_FLOWVAR_FORMAT     = PropertyFactory
            .stringProperty("varformat").defaultValue("[a-z]+((\\d)|([A-Z0-9][a-z0-9]+))*([A-Z])?")
            .desc("Flow variable names should follow the regex indicated here.").build();
    /**
     * The minimum length is compared against the raw text, so surrounding whitespace counts toward
     * it.
     */
    private static final PropertyDescriptor<Integer>PROPERTY_FLOWVAR_LENGTH     = PropertyFactory
            .intProperty("varlength").defaultValue(3)
            .desc("Flow variable names need to be at least this long.").build();

    /**
     * Constructor
     *
     * This is the constructor of the Standard Name Check PMD Rule object in
     * memory. It manages the Property Descriptor that can be overridden or just
     * read when this object is in memory and used.
     */
    public VariableNamesMustFollowStandard() {
        // Both properties must be registered here so getProperty can read ruleset overrides; an
        // unregistered descriptor cannot be read.
        definePropertyDescriptor(PROPERTY_FLOWVAR_FORMAT);
        definePropertyDescriptor(PROPERTY_FLOWVAR_LENGTH);
    }

    /**
     * This method selects the "variables" elements as the nodes that PMD hands
     * to apply.
     */
    @Override
    protected RuleTargetSelector buildTargetSelector() {
        return RuleTargetSelector.forXPathNames(List.of(NODE_VARIABLES));
    }

    /**
     * This method is the overall method that runs all the data processing and
     * testing throughout the object in memory. This means that all base
     * elements exist.
     */
    @Override
    public void apply(Node node, RuleContext ctx) {

        XmlNode data = (XmlNode) node;

        //Scan Node for "variables" element.
        //Under there, look for names, and run each element against the regex.
        
        if (Helper.isNotFlowMetadataFile(data)) {
            return;
        }
        
        // The comparison is case-sensitive, unlike the "flow" check in
        // ElementsRequireDescriptions.
        if (data.getNode().getNodeName().equals(NODE_VARIABLES)) {
            //Process all children nodes.
            List<XmlNode> children = data.children(XmlNode.class).toList();
            // Each name child is tested on its own, so an element with several names can report
            // several violations.
            for (XmlNode subnode : children) {
                // Children without an underlying DOM node are skipped to avoid a
                // NullPointerException.
                if (subnode.getNode() != null) {

                    String childName = subnode.getNode().getNodeName();

                    if (childName.equals(NODE_CHILD_NAME) ) { //We have a grandchild node with name in it.
                        //use text output as candidate for testing.
                        String candidate = subnode.getNode().getTextContent() == null ? "" : subnode.getNode().getTextContent();
                        //Check for length
                        
                        Integer minLength = getProperty(PROPERTY_FLOWVAR_LENGTH);
                        
                        // With the default of 3, "ab" is reported and "abc" goes on to the pattern
                        // check; a missing name counts as length 0.
                        if (candidate.length() < minLength) {
                            asCtx(ctx).addViolationWithMessage(data,
                                    "Variable names must be at least " + minLength + " characters.");
                            // A name that is too short gets only the length message and is not
                            // also checked against the pattern.
                            continue;
                        }

                        //Pull the pattern from the property.
                        Pattern pattern = Pattern.compile(getProperty(PROPERTY_FLOWVAR_FORMAT));
                        //apply the pattern to the element.
                        Matcher matcher = pattern.matcher(candidate);
                        // matches() needs the whole name to follow the pattern; with the default
                        // pattern, "MyVar" and "my_var" fail.
                        if (matcher.matches() == false) { //could not find match.
                            // The violation is raised on the variables element rather than the
                            // name child, using the rule's default message.
                            asCtx(ctx).addViolation(data);
                        }
                    }
                }
            }
        }
    }

}
