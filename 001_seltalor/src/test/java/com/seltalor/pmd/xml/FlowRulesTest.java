package com.seltalor.pmd.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.sourceforge.pmd.PMDConfiguration;
import net.sourceforge.pmd.PmdAnalysis;
import net.sourceforge.pmd.lang.document.FileId;
import net.sourceforge.pmd.lang.rule.Rule;
import net.sourceforge.pmd.lang.rule.RuleSet;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.reporting.Report;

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

    private static final String DESCRIBED_FLOW = HEAD
            + "    <decisions><name>No_Description</name></decisions>\n"
            + "    <decisions><name>Short</name><description>Loads acc</description></decisions>\n"
            + "    <decisions><name>Long_Enough</name><description>Loads acct</description></decisions>\n"
            + "</Flow>\n";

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
        PMDConfiguration config = new PMDConfiguration();
        config.setIgnoreIncrementalAnalysis(true);
        try (PmdAnalysis pmd = PmdAnalysis.create(config)) {
            RuleSet ruleSet = pmd.newRuleSetLoader().loadFromResource("rulesets/seltalor-flow.xml");
            if (crudTags != null) {
                Rule crudRule = ruleSet.getRuleByName("CRUDRequiresFaultBranch");
                crudRule.setProperty((PropertyDescriptor<String>) crudRule.getPropertyDescriptor("crudTags"), crudTags);
            }
            pmd.addRuleSet(ruleSet);
            pmd.files().addSourceFile(FileId.fromPathLikeString(fileName), source);
            Report report = pmd.performAnalysisAndCollectReport();
            assertEquals(List.of(), report.getProcessingErrors());
            return report.getViolations().stream()
                    .filter(v -> v.getRule().getName().equals(ruleName))
                    .map(v -> v.getBeginLine() + ":" + v.getDescription())
                    .collect(Collectors.toList());
        }
    }

    @Test
    void crudElementsAreReportedByName() {
        assertEquals(List.of("3:recordCreates", "4:recordUpdates", "5:recordDeletes"),
                violations("Demo.flow-meta.xml", CRUD_FLOW, "CRUDRequiresFaultBranch", null));
    }

    @Test
    void crudTagsSetOnTheRuleChoosesTheElements() {
        assertEquals(List.of("4:recordUpdates", "6:recordLookups"),
                violations("Demo.flow-meta.xml", CRUD_FLOW, "CRUDRequiresFaultBranch", "recordUpdates,recordLookups"));
    }

    @Test
    void elementsNeedADescriptionOfTenCharacters() {
        String message = "Element requires a description of at least 10 characters";
        assertEquals(List.of("3:" + message, "4:" + message),
                violations("Demo.flow-meta.xml", DESCRIBED_FLOW, "ElementsRequireDescriptions", null));
    }

    @Test
    void variableNamesNeedTheLengthAndTheWholePattern() {
        assertEquals(List.of("3:Variable names must be at least 3 characters.",
                "4:Variable name does not follow the naming standard"),
                violations("Demo.flow-meta.xml", VARIABLE_FLOW, "VariableNamesMustFollowStandard", null));
    }

    @Test
    void filesNotNamedFlowMetaXmlAreSkipped() {
        assertEquals(List.of(), violations("Demo.xml", DESCRIBED_FLOW, "ElementsRequireDescriptions", null));
        assertEquals(List.of(), violations("Demo.xml", VARIABLE_FLOW, "VariableNamesMustFollowStandard", null));
    }
}
