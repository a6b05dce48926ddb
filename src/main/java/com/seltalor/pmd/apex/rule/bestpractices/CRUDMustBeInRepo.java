/*
 * Reports database work written outside repository classes. A node is exempt when its defining
 * type name matches the repo-name-regex property or when its file's main type is a test. Otherwise
 * it is reported when it is a DML statement, a SOQL or SOSL expression, or a Database method call
 * other than Database.executeBatch. Exempt and checked nodes alike are then passed to the base
 * visitor. The regex is read and compiled again for each visited node.
 */
package com.seltalor.pmd.apex.rule.bestpractices;

import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.apex.ast.ASTApexFile;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlDeleteStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlInsertStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlMergeStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlUndeleteStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlUpdateStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTDmlUpsertStatement;
import net.sourceforge.pmd.lang.apex.ast.ASTMethodCallExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTSoqlExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTSoslExpression;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClassOrInterface;
import net.sourceforge.pmd.lang.apex.ast.ApexNode;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.apex.rule.internal.Helper;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

/**
 * Any CRUD operations (incl. DB calls) shall live in a repository (Repo) class.
 */

@SuppressWarnings("PMD.CyclomaticComplexity")
public class CRUDMustBeInRepo extends AbstractApexRule {
    private static final String DATABASE_CLASS = "Database";
    private static final String EXECUTE_BATCH_METHOD = "executeBatch";

    private static final PropertyDescriptor<String> PROP_DEESCALATE_TEST_CLASSES = PropertyFactory
            .stringProperty("deescalate-tests").defaultValue("false")
            .desc("Optionally set the priority of test class violations if this flag is true.")
            .build();

    private static final PropertyDescriptor<Integer> PROP_DEESCALATE_TEST_CLASSES_LEVEL = PropertyFactory
            .intProperty("deescalate-tests-level")
            .desc("Optionally set the priority of test class violations to this level.")
            .defaultValue(5)
            .build();

    /**
     * The default Repo$ is searched with find(), so it exempts any defining type whose name ends
     * in Repo: AccountRepo passes, RepoUtils does not.
     */
    private static final PropertyDescriptor<String> PROP_CLASSNAME_REGEX = PropertyFactory.stringProperty("repo-name-regex")
            .defaultValue("Repo$")
            .desc("Repository class name format.")
            .build();

    public CRUDMustBeInRepo() {
        definePropertyDescriptor(PROP_DEESCALATE_TEST_CLASSES);
        definePropertyDescriptor(PROP_DEESCALATE_TEST_CLASSES_LEVEL);
        definePropertyDescriptor(PROP_CLASSNAME_REGEX);
    }

    @Override
    public Object visitApexNode(ApexNode node, Object data) {
        String repoNameString = getProperty(PROP_CLASSNAME_REGEX);
        Pattern repoNamePattern = Pattern.compile(repoNameString);

        // A node with no defining type is matched as the empty string, which the default pattern
        // does not find, so such a node is still checked.
        String nodeName = (node.getDefiningType() == null ? "" : node.getDefiningType());

        if (repoNamePattern.matcher(nodeName).find()){
            // Inside a repository class nothing is reported, but the node still goes to the base
            // visitor.
            return super.visitApexNode(node, data);
        }

        if (isInTestClass(node)){
            return super.visitApexNode(node, data);
        }
        
        // Each of these node kinds is reported on sight, whatever it reads or writes; none of them
        // is a method call, so one node gets at most one violation here.
        if (node instanceof ASTDmlUpsertStatement
             || node instanceof ASTDmlUpdateStatement
             || node instanceof ASTDmlDeleteStatement
             || node instanceof ASTDmlInsertStatement 
             || node instanceof ASTDmlUndeleteStatement 
             || node instanceof ASTSoslExpression
             || node instanceof ASTSoqlExpression
             || node instanceof ASTDmlMergeStatement
        ) {
            asCtx(data).addViolation(node);
        }

        // if statement is a Database method call and NOT "Database.executeBatch", then add as Violation
        if (node instanceof ASTMethodCallExpression && Helper.isAnyDatabaseMethodCall((ASTMethodCallExpression) node) && ! (isDatabaseExecuteBatch((ASTMethodCallExpression) node))) {
            // Database.executeBatch calls are left alone, and every other call the library helper
            // counts as a Database method call is reported.
            asCtx(data).addViolation(node);
        }

        return super.visitApexNode(node, data);
    }

    /**
     * Checks if the given method call is specifically a Database.executeBatch method call
     * 
     * @param node
    */
    private boolean isDatabaseExecuteBatch(ASTMethodCallExpression node) {
        return Helper.isMethodName(node, DATABASE_CLASS, EXECUTE_BATCH_METHOD);
    }

    /**
     *  Determined if a node is in a test class or not
     *  @return A boolean value if said node is in a test class or not
     * @param node
    */
    private boolean isInTestClass(ApexNode node) {
        ASTApexFile classFile = node.getRoot();

        // Test status is judged once per file from its main type, so every node in a test file is
        // exempt, inner classes included.
        ASTUserClassOrInterface topNode = classFile.getMainNode();
        if (topNode != null) {
            return Helper.isTestMethodOrClass(topNode);
        }
        // A file with no main type is treated as non-test, so its nodes are checked.
        return false;
    }
}
