/*
 * Visits each Apex method and records, in a flag local to that visit, whether any method call
 * inside it has a name starting with "mock".
 */
package com.seltalor.pmd.apex.rule.errorprone;

import java.util.concurrent.atomic.AtomicBoolean;

import net.sourceforge.pmd.lang.apex.ast.ASTMethod;
import net.sourceforge.pmd.lang.apex.ast.ASTMethodCallExpression;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.apex.rule.internal.Helper;

public class MockedMethodTestedRule extends AbstractApexRule {
  @Override
  public Object visit(ASTMethod node, Object data) {

    // A mutable holder is needed because the lambda may only capture effectively final locals.
    AtomicBoolean hasMock = new AtomicBoolean(false);
    node.descendants(ASTMethodCallExpression.class).forEach((methodCall) -> {
      Helper.isTestMethodOrClass(node);
      if (methodCall.getMethodName().startsWith("mock")) {
        hasMock.set(true);
      }
    });

    return null;
  }
}
