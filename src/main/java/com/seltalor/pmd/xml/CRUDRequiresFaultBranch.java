package com.seltalor.pmd.xml;

import java.util.Arrays;

import net.sourceforge.pmd.lang.ast.Node;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;
import net.sourceforge.pmd.lang.xml.ast.XmlNode;
import net.sourceforge.pmd.lang.xml.rule.AbstractXmlRule;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;
import net.sourceforge.pmd.reporting.RuleContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the collection of logic which produces violations for CRUD
 * elements that would require a fault branch. It takes in input from PMD and
 * reports the node name of the scanned element. It also has a set of
 * properties that can be specified by the user through the config file (
 * or not ).
 */
public class CRUDRequiresFaultBranch extends AbstractXmlRule {

    //PMD Hook Candidates
    //RuleContext ctx : This is a class that holds all the information
    //                  related to PMD and how to run the test.
    //Node node       : This an instanced item that is being tested by the test.

    /**
     * This constant is the default set of values that are the elements required
     * to have fault branches.
     */
    private static final String DEFAULT_CRUD_TAGS                       = "recordCreates,recordUpdates,recordDeletes";

    /**
     * This constant is the hook into the property descriptor for the config
     * file that overrides the default values for the elements requiring fault
     * branches.
     */
    private static final String PROPERTY_NAME_CRUD_TAGS                 = "crudTags";

    /**
     * This constant creates the property descriptor that can be overridden by
     * the config file if warranted.
     */
    private static final PropertyDescriptor<String> PROPERTY_CRUD_TAGS  = PropertyFactory
            .stringProperty(PROPERTY_NAME_CRUD_TAGS).defaultValue(DEFAULT_CRUD_TAGS)
            .desc("Element tags that would require fault branches.").build();

    /**
     * This section defines the Logger that is used in error building and
     * reporting issues during runtime instead of hard error reporting in
     * console or other items that are not cause breaking.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CRUDRequiresFaultBranch.class);

    /**
     * Constructor
     *
     * This is the constructor of the CRUD Fault Branch PMD Rule object in
     * memory. It manages the Property Descriptor that can be overridden or just
     * read when this object is in memory and used.
     */
    public CRUDRequiresFaultBranch() {
        // The crudTags property is registered here so a ruleset can set it; buildTargetSelector
        // reads it to choose the elements that PMD hands to apply.
        definePropertyDescriptor(PROPERTY_CRUD_TAGS);
    }

    /**
     * This method selects the elements named in the crudTags property, split
     * at commas, as the nodes that PMD hands to apply.
     */
    @Override
    protected RuleTargetSelector buildTargetSelector() {
        return RuleTargetSelector.forXPathNames(Arrays.asList(getProperty(PROPERTY_CRUD_TAGS).split(",")));
    }

    /**
     * This method reports a violation for the given node, using its node name
     * as the message.
     */
    @Override
    public void apply(Node node, RuleContext ctx) {

        // The cast assumes PMD only hands this XML rule XmlNode instances; any other node type
        // would throw ClassCastException.
        XmlNode targetNode = (XmlNode) node;

        // Every node passed in is reported, with its XPath node name as the message, so which
        // elements are flagged depends entirely on the node selection configured for the rule.
        asCtx(ctx).addViolationWithMessage(targetNode, targetNode.getXPathNodeName());

    }

}
