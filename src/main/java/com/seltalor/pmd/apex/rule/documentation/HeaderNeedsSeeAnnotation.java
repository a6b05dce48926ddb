package com.seltalor.pmd.apex.rule.documentation;

import net.sourceforge.pmd.lang.apex.ast.ASTFormalComment;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

/**
 * Classes that extend another Apex type or implement an interface must carry an ApexDoc
 * comment holding a @see annotation that informs readers of the type this inherits from.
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
      // Only the class's own formal comment counts, and it must hold @see in any case; a comment on
      // a nested member does not satisfy the check.
      Integer formalCommentCount = node.children(ASTFormalComment.class)
        .filter(comment -> comment.getImage().toLowerCase().contains(SEE_COMMENT_TAG)).count();
      if (formalCommentCount == 0) {
        asCtx(data).addViolation(node);
      }
    }
    // Continues into nested classes so they are checked on their own.
    super.visit(node, data);

    return data;
  }
}
