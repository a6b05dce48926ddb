package com.seltalor.pmd.apex.rule.bestpractices;

import net.sourceforge.pmd.lang.apex.ast.ASTMethod;
import net.sourceforge.pmd.lang.apex.ast.ASTPostfixExpression;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

/**
 * The class contains a rule designed to limit the number of lines
 *  of "test coverage" within methods in a flat manner.
 * Pretty basic: counts postfix expressions
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public class SimulatedTestCoverageRule extends AbstractApexRule {

    static final PropertyDescriptor<Integer> PROPERTY_MAX_FAKE_COVERAGE_LINES = PropertyFactory
        .intProperty("max-fake-coverage-lines")
        .defaultValue(5)
        .desc("Maximum number of fake coverage lines before triggering a violation.")
        .build();

    public SimulatedTestCoverageRule(){
        definePropertyDescriptor(PROPERTY_MAX_FAKE_COVERAGE_LINES);
    }

    @Override
    public Object visit(ASTMethod node, Object data) {
        
        // The limit is read per method; a method with exactly this many postfix expressions
        // passes, and only a larger count is reported.
        Integer maxFakeCoverageLines= getProperty(PROPERTY_MAX_FAKE_COVERAGE_LINES);
        
        // Get count of any postfix expression
        Integer totalFakeCoverageLines = node.descendants(ASTPostfixExpression.class).count();
        if (totalFakeCoverageLines > maxFakeCoverageLines){
            asCtx(data).addViolation(node, new Object[]{totalFakeCoverageLines.toString(),  maxFakeCoverageLines.toString()});
        }
        
        // Returning without visiting children is fine because the count already covers all
        // descendants.
        return data;
    }
}
