package com.seltalor.pmd.apex.rule.bestpractices;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import net.sourceforge.pmd.lang.apex.ast.ASTLiteralExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTMethod;
import net.sourceforge.pmd.lang.apex.ast.ASTMethodCallExpression;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;

/**
 * A system under test (SUT) method shall not include calls to other methods in
 *  the class for which mocking would be required. For example, if the MyTest
 *  class has a testMyServiceClass method which includes a call to another method
 *  like myServiceClass.mockOtherMethod() and the otherMethod is also called by the
 *  testMyServiceClass method, then it is as if the other method was mocked by the
 * SUT method and any asserts will be erroneous.
 */
public class SystemUnderTestMockingRule extends AbstractApexRule {

    @Override
    protected RuleTargetSelector buildTargetSelector(){
        return RuleTargetSelector.forTypes(ASTMethod.class);
    }

    @Override
    public Object visit(ASTMethod node, Object data) {
        HashSet<String> mockedMethodNames = new HashSet<>();

        try {
            // Names of methods passed to any call named mockingmethodcall, compared without case,
            // are collected as mocked.
            node.descendants(ASTMethodCallExpression.class).filter(methodCallNode -> methodCallNode.getMethodName().equalsIgnoreCase("mockingmethodcall")).forEach(methodCallNode -> {
                // The name is the call's literal argument, kept lowercased as Apex names ignore
                // case; a mocking call with no literal argument makes firstChild return null and
                // this line throw.
                mockedMethodNames.add(methodCallNode.firstChild(ASTLiteralExpression.class).getImage().toLowerCase());
            });
        } catch (NullPointerException imageNullError) {
            // Missing parameter: return no violations
            return data;
        }

        // An AtomicReference holds the flag because a lambda can only capture effectively final
        // locals.
        AtomicReference<Boolean> callsMockedMethod = new AtomicReference<>(false);
        node.descendants(ASTMethodCallExpression.class).forEach(methodCallNode -> {
            // This lookup ignores case, like the mocking call match above.
            if (mockedMethodNames.contains(methodCallNode.getMethodName().toLowerCase())) {
                callsMockedMethod.set(true);
            }
        });
        // At most one violation per method, however many mocked methods it calls.
        if (callsMockedMethod.get()) {
            asCtx(data).addViolation(node);
        }
        return data;
    }
}
