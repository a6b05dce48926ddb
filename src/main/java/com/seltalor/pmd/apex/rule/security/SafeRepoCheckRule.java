/*
 * Checks Apex classes whose superclass name contains "baserepo" in any case. A class is skipped
 * when its first ApexDoc header holds @justification, or when it is declared with sharing or
 * inherited sharing. Any other such class is reported once on the class itself. Each method call
 * and SOQL query inside it is then scanned for "unsafe" calls and SYSTEM_MODE uses.
 */
package com.seltalor.pmd.apex.rule.security;

import java.util.List;

import net.sourceforge.pmd.lang.apex.ast.ASTFormalComment;
import net.sourceforge.pmd.lang.apex.ast.ASTMethodCallExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTSoqlExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.ast.ASTVariableExpression;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;

import org.checkerframework.checker.nullness.qual.NonNull;

public class SafeRepoCheckRule extends AbstractApexRule {

  /**
   * Compared case-insensitively with argument names, and searched as a substring of the uppercased
   * SOQL text, so a longer word containing it in a query also matches.
   */
  final static String SYSTEM_MODE = "SYSTEM_MODE";

  final static String JUSTIFICATION_TAG = "@justification";

  final static String UNSAFE_SUPER_CALL = "unsafe";

  final static String VIOLATION_WITHOUT_SHARING = "Class is without sharing";

  final static String VIOLATION_SOQL_SYSTEM_MODE = "SOQL statement with SYSTEM_MODE";

  final static String VIOLATION_DB_CALL_SYSTEM_MODE = "Database call with SYSTEM_MODE";

  final static String VIOLATION_REPO_CALL_UNSAFE = "Unsafe repo method call";

  /**
   * Matched against the lowercased superclass name, so a parent named "BaseRepo" or
   * "AccountBaseRepository" both make the class a repository.
   */
  final static String BASE_REPO_CLASS_TOKEN = "baserepo";

  protected @NonNull RuleTargetSelector buildTargetSelector() {
    return RuleTargetSelector.forTypes(ASTUserClass.class);
  }

  @Override
  public Object visit(ASTUserClass node, Object data) {

    if (isRepo(node) == false) {
      return data;
    }

    // Only the first formal comment directly under the class is considered.
    ASTFormalComment docHeader = node.firstChild(
      ASTFormalComment.class);
    // Only a header holding the tag exempts the class; one with no ApexDoc header, or one without
    // text, is checked. The match is case-sensitive: "@Justification" does not exempt the class.
    if (docHeader != null && docHeader.getImage() != null
      && docHeader.getImage().contains(JUSTIFICATION_TAG)) {
      return data;
    }

    if (node.getModifiers().isWithSharing() || node.getModifiers().isInheritedSharing()) {
      return data;
    }
    // A class with no sharing keyword at all also reaches this line and gets the without-sharing
    // message.
    asCtx(data).addViolation(node, VIOLATION_WITHOUT_SHARING);

    // Both lists come from all descendants, so calls and queries in every method and nested class
    // are checked too.
    List<ASTSoqlExpression> soqlStatements = node.descendants(
      ASTSoqlExpression.class).toList();
    List<ASTMethodCallExpression> methodCalls = node.descendants(
      ASTMethodCallExpression.class).toList();
    for (ASTMethodCallExpression methodCall : methodCalls) {
      String methodCallName = methodCall.getMethodName();
      // Each call whose name ends in "unsafe" is reported, and its arguments are not examined for
      // SYSTEM_MODE.
      if (methodCallName.toLowerCase().endsWith(UNSAFE_SUPER_CALL)) {
        asCtx(data).addViolation(methodCall, VIOLATION_REPO_CALL_UNSAFE);
        continue;
      }

      // Only variable expressions that are direct children of the call are compared, and the break
      // limits each call to one report.
      for (ASTVariableExpression methodArgument : methodCall.children(
        ASTVariableExpression.class)) {
        String argumentImage = methodArgument.getImage();
        if (argumentImage.equalsIgnoreCase(SYSTEM_MODE)) {
          asCtx(data).addViolation(methodArgument, VIOLATION_DB_CALL_SYSTEM_MODE);
          break;
        }
      }
    }

    for (ASTSoqlExpression soqlStatement : soqlStatements) {
      // The query text is uppercased, so "system_mode" in any case is found.
      String queryString = soqlStatement.getQuery().toUpperCase();
      if (queryString.contains(SYSTEM_MODE)) {
        asCtx(data).addViolation(soqlStatement, VIOLATION_SOQL_SYSTEM_MODE);
      }
    }

    return data;
  }

  private boolean isRepo(ASTUserClass node) {
    String superClassName = node.getSuperClassName();

    return superClassName.toLowerCase().contains(BASE_REPO_CLASS_TOKEN);
  }

}
