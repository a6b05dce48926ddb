/*
 * Reports each class that the platform helper identifies as a test class when no ApexDoc comment
 * anywhere inside it mentions @see, in any letter case.
 */
package com.seltalor.pmd.apex.rule.documentation;

import net.sourceforge.pmd.lang.apex.ast.ASTFormalComment;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.apex.rule.internal.Helper;

public class TestClassMustHaveSee extends AbstractApexRule {

  private static final String SEE_COMMENT_TAG = "@see";

  @Override
  public Object visit(ASTUserClass node, Object data) {
    boolean hasSeeReference = false;
    boolean needsSeeReference = false;

    if (Helper.isTestMethodOrClass(node)) {
      needsSeeReference = true;

      // Descendants are searched, so a @see on a method's doc comment inside the class also
      // satisfies the rule; the first match ends the loop.
      for (ASTFormalComment commentNode : node.descendants(
        ASTFormalComment.class).toList()) {
        try {
          String commentToken = commentNode.getImage();
          if (commentToken.toLowerCase().contains(SEE_COMMENT_TAG)) {
            hasSeeReference = true;
            break;
          }
        } catch (NullPointerException nullError) {
          // Comment without text; skip it.
        }
      }
    }

    // needsSeeReference is set only for test classes, so other classes are never reported.
    if (!hasSeeReference && needsSeeReference) {
      asCtx(data).addViolation(node);
    }

    return super.visit(node, data);
  }
}
