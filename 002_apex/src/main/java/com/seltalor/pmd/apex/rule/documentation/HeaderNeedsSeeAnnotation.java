package com.seltalor.pmd.apex.rule.documentation;

import net.sourceforge.pmd.lang.apex.ast.ASTFormalComment;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

/**
 * Classes that extend another Apex type or implement an interface must carry an ApexDoc
 * comment, meant to hold a @see annotation that informs readers of the type this inherits from.
 */
public class HeaderNeedsSeeAnnotation extends AbstractApexRule {

  private static final String SEE_COMMENT_TAG = "@see";

  private static final PropertyDescriptor<Integer> PROPERTY_SEE_TEXT_LENGTH =
    PropertyFactory.intProperty("see-min-length")
      .defaultValue(3)
      .desc("Regular expression that defines an acceptable see annotation length.")
      .build();

  public HeaderNeedsSeeAnnotation() {
    definePropertyDescriptor(PROPERTY_SEE_TEXT_LENGTH);
  }

  @Override
  public Object visit(ASTUserClass node, Object data) {
    // A blank superclass name counts as none; each implemented interface adds one.
    int countSupers = node.getSuperClassName().isBlank() ? 0 : 1;
    countSupers += node.getInterfaceNames().size();

    if (countSupers > 0) {
      // Any formal comment anywhere under the class satisfies the check, including one on a nested
      // member, and its text is not inspected for @see.
      Integer formalCommentCount = node.descendants(ASTFormalComment.class).count();
      if (formalCommentCount == 0) {
        asCtx(data).addViolation(node);
      }
    }
    // Continues into nested classes so they are checked on their own.
    super.visit(node, data);

    return data;
  }
}
