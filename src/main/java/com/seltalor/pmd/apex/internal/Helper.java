package com.seltalor.pmd.apex.internal;

import java.util.List;

import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;

/**
 * Helper methods for inspecting inner classes.
 */
public class Helper {
    /**
     * A class counts as inner when it has an enclosing class, so a top-level class yields false.
     */
    public static boolean isInnerClass(ASTUserClass node) {
        return ! (node.ancestors(ASTUserClass.class) == null || (node.ancestors(ASTUserClass.class).count() < 1));
    }

    /**
     * True when any class node appears anywhere below this one, including classes nested more than
     * one level deep.
     */
    public static boolean hasInnerClass(ASTUserClass node) {
        return !node.descendants(ASTUserClass.class).isEmpty();
    }

    public static List<ASTUserClass> getInnerClasses(ASTUserClass node) {
        return node.descendants(ASTUserClass.class).toList();
    }    
}
