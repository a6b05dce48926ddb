package com.seltalor.pmd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import net.sourceforge.pmd.PMDConfiguration;
import net.sourceforge.pmd.PmdAnalysis;
import net.sourceforge.pmd.lang.document.FileId;
import net.sourceforge.pmd.lang.rule.RuleSet;
import net.sourceforge.pmd.reporting.Report;

/**
 * Runs PMD, as the rule tests of both folders do, on one source held by the test.
 */
public final class PmdRun {

    private PmdRun() {
    }

    /**
     * Runs the rule set on one file, asserts that PMD reports no processing
     * error, and lists the violations of one rule as "line:message".
     */
    public static List<String> violations(RuleSet ruleSet, String ruleName, String fileName, String source) {
        PMDConfiguration config = new PMDConfiguration();
        // Ignores the analysis cache so no run reuses results from an earlier test.
        config.setIgnoreIncrementalAnalysis(true);
        try (PmdAnalysis pmd = PmdAnalysis.create(config)) {
            pmd.addRuleSet(ruleSet);
            pmd.files().addSourceFile(FileId.fromPathLikeString(fileName), source);
            Report report = pmd.performAnalysisAndCollectReport();
            // A parse failure shows up here as a processing error; without this check it would
            // leave an empty violation list that looks like a pass.
            assertEquals(List.of(), report.getProcessingErrors());
            // The whole rule set runs, so only the named rule's violations are kept.
            return report.getViolations().stream()
                    .filter(v -> v.getRule().getName().equals(ruleName))
                    .map(v -> v.getBeginLine() + ":" + v.getDescription())
                    .collect(Collectors.toList());
        }
    }
}
