package com.seltalor.pmd.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.seltalor.pmd.PmdRun;

import net.sourceforge.pmd.lang.rule.Rule;
import net.sourceforge.pmd.lang.rule.RuleSet;
import net.sourceforge.pmd.lang.rule.RuleSetLoader;
import net.sourceforge.pmd.properties.PropertyDescriptor;

/**
 * Runs the flow rules through rulesets/seltalor-flow.xml, as PMD loads it, on
 * flow sources held here.
 */
class FlowRulesTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Flow xmlns=\"http://soap.sforce.com/2006/04/metadata\">\n";

    private static final String CRUD_FLOW = HEAD
            + "    <recordCreates><name>Create_It</name></recordCreates>\n"
            + "    <recordUpdates><name>Update_It</name></recordUpdates>\n"
            + "    <recordDeletes><name>Delete_It</name></recordDeletes>\n"
            + "    <recordLookups><name>Get_It</name></recordLookups>\n"
            + "</Flow>\n";

    /**
     * No_Description has none, "Loads acc" has 9 characters and "Loads acct" has 10. The
     * 10-character one passes, so the limit of ten is inclusive.
     */
    private static final String DESCRIBED_FLOW = HEAD
            + "    <decisions><name>No_Description</name></decisions>\n"
            + "    <decisions><name>Short</name><description>Loads acc</description></decisions>\n"
            + "    <decisions><name>Long_Enough</name><description>Loads acct</description></decisions>\n"
            + "    <processType>Flow</processType><environments>Default</environments>\n"
            + "</Flow>\n";

    /**
     * ab fails on length; MyVar and goodName test only the pattern.
     */
    private static final String VARIABLE_FLOW = HEAD
            + "    <variables><name>ab</name><description>Too short a name</description></variables>\n"
            + "    <variables><name>MyVar</name><description>Off the pattern</description></variables>\n"
            + "    <variables><name>goodName</name><description>Follows the pattern</description></variables>\n"
            + "</Flow>\n";

    /**
     * Runs the flow ruleset on one file and lists the violations of one rule
     * as "line:message"; crudTags, when not null, is set on CRUDRequiresFaultBranch.
     */
    @SuppressWarnings("unchecked")
    private static List<String> violations(String fileName, String source, String ruleName, String crudTags) {
        // Loading afresh per call keeps a crudTags override from reaching later tests.
        RuleSet ruleSet = new RuleSetLoader().loadFromResource("rulesets/seltalor-flow.xml");
        if (crudTags != null) {
            Rule crudRule = ruleSet.getRuleByName("CRUDRequiresFaultBranch");
            // The unchecked cast lets a String value be set through the descriptor looked up by
            // name.
            crudRule.setProperty((PropertyDescriptor<String>) crudRule.getPropertyDescriptor("crudTags"), crudTags);
        }
        return PmdRun.violations(ruleSet, ruleName, fileName, source);
    }

    @Test
    void crudElementsAreReportedByName() {
        assertEquals(List.of("3:recordCreates", "4:recordUpdates", "5:recordDeletes"),
                violations("Demo.flow-meta.xml", CRUD_FLOW, "CRUDRequiresFaultBranch", null));
    }

    @Test
    void crudTagsSetOnTheRuleChoosesTheElements() {
        // The comma-separated list replaces the default, so creates and deletes drop out and the
        // lookup is added.
        assertEquals(List.of("4:recordUpdates", "6:recordLookups"),
                violations("Demo.flow-meta.xml", CRUD_FLOW, "CRUDRequiresFaultBranch", "recordUpdates,recordLookups"));
    }

    @Test
    void elementsNeedADescriptionOfTenCharacters() {
        String message = "Element requires a description of at least 10 characters";
        // Only the first two decisions fail; the processType line is not an element that needs a
        // description.
        assertEquals(List.of("3:" + message, "4:" + message),
                violations("Demo.flow-meta.xml", DESCRIBED_FLOW, "ElementsRequireDescriptions", null));
    }

    @Test
    void variableNamesNeedTheLengthAndTheWholePattern() {
        // ab gets only the length message, not the pattern one as well.
        assertEquals(List.of("3:Variable names must be at least 3 characters.",
                "4:Variable name does not follow the naming standard"),
                violations("Demo.flow-meta.xml", VARIABLE_FLOW, "VariableNamesMustFollowStandard", null));
    }

    @Test
    void filesNotNamedFlowMetaXmlAreSkipped() {
        // The same sources under a name not ending in .flow-meta.xml produce nothing.
        assertEquals(List.of(), violations("Demo.xml", DESCRIBED_FLOW, "ElementsRequireDescriptions", null));
        assertEquals(List.of(), violations("Demo.xml", VARIABLE_FLOW, "VariableNamesMustFollowStandard", null));
    }
}
