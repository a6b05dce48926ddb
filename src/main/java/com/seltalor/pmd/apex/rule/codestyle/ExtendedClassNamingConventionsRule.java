/*
 * Checks the names of Apex classes, interfaces and enums against regex properties, and visits only
 * those three node kinds. A class gets one pattern, chosen by the first kind that fits in the
 * order abstract, test, inner, outer. An interface is checked by its own name whether top-level or
 * nested, and a nested enum is not checked at all. A name passes only when the whole of it
 * matches. Otherwise the violation carries the checked name, the property's description as the
 * kind, and the pattern text.
 */
package com.seltalor.pmd.apex.rule.codestyle;

import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.ast.ASTUserEnum;
import net.sourceforge.pmd.lang.apex.ast.ASTUserInterface;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

/** 
 * Checks class, interface and enum names against configurable patterns.
*/

public class ExtendedClassNamingConventionsRule extends AbstractApexRule {
	protected static final Pattern CAMEL_CASE = Pattern.compile("[a-z][a-zA-Z0-9]*");
	protected static final Pattern CAMEL_CASE_WITH_UNDERSCORES = Pattern.compile("[a-z][a-zA-Z0-9_]*");
	/**
	 * Default for all six properties: the name must start with an uppercase letter and may then
	 * hold letters, digits and underscores, so Account_Service passes and accountService fails.
	 */
	protected static final Pattern PASCAL_CASE_WITH_UNDERSCORES = Pattern.compile("[A-Z][a-zA-Z0-9_]*");
	protected static final Pattern ALL_CAPS = Pattern.compile("[A-Z][A-Z0-9_]*");

	/**
	 * The description string doubles as the kind of name shown in violation messages.
	 */
	private static final PropertyDescriptor<Pattern> PROP_REGEX_OUTER_CLASS = PropertyFactory
			.regexProperty("patternOuterClass").desc("Class (outer)").defaultValue(PASCAL_CASE_WITH_UNDERSCORES)
			.build();

	private static final PropertyDescriptor<Pattern> PROP_REGEX_INNER_CLASS = PropertyFactory
			.regexProperty("patternInnerClass").desc("Class (inner)").defaultValue(PASCAL_CASE_WITH_UNDERSCORES)
			.build();

	private static final PropertyDescriptor<Pattern> PROP_REGEX_TEST_CLASS = PropertyFactory
			.regexProperty("patternTestClass").desc("Test class").defaultValue(PASCAL_CASE_WITH_UNDERSCORES).build();

	private static final PropertyDescriptor<Pattern> PROP_REGEX_ABSTRACT_CLASS = PropertyFactory
			.regexProperty("patternAbstractClass").desc("Abstract class").defaultValue(PASCAL_CASE_WITH_UNDERSCORES)
			.build();

	private static final PropertyDescriptor<Pattern> PROP_REGEX_INTERFACE = PropertyFactory
			.regexProperty("patternInterface").desc("Interface").defaultValue(PASCAL_CASE_WITH_UNDERSCORES)
			.build();

	private static final PropertyDescriptor<Pattern> PROP_REGEX_ENUM = PropertyFactory.regexProperty("patternEnum")
			.desc("Enum").defaultValue(PASCAL_CASE_WITH_UNDERSCORES).build();

	public ExtendedClassNamingConventionsRule() {
		definePropertyDescriptor(PROP_REGEX_INTERFACE);
		definePropertyDescriptor(PROP_REGEX_ENUM);
		definePropertyDescriptor(PROP_REGEX_TEST_CLASS);
		definePropertyDescriptor(PROP_REGEX_ABSTRACT_CLASS);
		definePropertyDescriptor(PROP_REGEX_INNER_CLASS);
		definePropertyDescriptor(PROP_REGEX_OUTER_CLASS);
	}

	@Override
	protected RuleTargetSelector buildTargetSelector() {
		return RuleTargetSelector.forTypes(ASTUserClass.class, ASTUserEnum.class, ASTUserInterface.class);
	}

	@Override
	public Object visit(ASTUserClass node, Object data) {
		Pattern pattern = null;
		boolean ruleChecks = false;
		// The class's own name, such as Inner for Outer.Inner, is checked in every branch.
		String type = node.getSimpleName();
		String classKind = null;

		// The checks run in order: abstract, then test, then inner, then outer, so an abstract or
		// test inner class is checked against the abstract or test pattern.
		if (node.getModifiers().isAbstract()) {
			pattern = getProperty(PROP_REGEX_ABSTRACT_CLASS);
			classKind = PROP_REGEX_ABSTRACT_CLASS.description();
			if (pattern.matcher(type).matches())
				return data;
		} else if (node.getModifiers().isTest()) {
			pattern = getProperty(PROP_REGEX_TEST_CLASS);
			classKind = PROP_REGEX_TEST_CLASS.description();
			if (pattern.matcher(type).matches())
				return data;
		} else if (node.getQualifiedName().toString().contains(".")) {
			pattern = getProperty(PROP_REGEX_INNER_CLASS);
			classKind = PROP_REGEX_INNER_CLASS.description();
			// Keeps the segment after the first dot, so Outer.Inner is checked as Inner; this
			// replaces the simple name taken above.
			type = node.getQualifiedName().toString().split("\\.")[1];
			if (pattern.matcher(type).matches())
				return data;
		} else {
			pattern = getProperty(PROP_REGEX_OUTER_CLASS);
			classKind = PROP_REGEX_OUTER_CLASS.description();
			if (pattern.matcher(type).matches())
				return data;
		}

		if (ruleChecks) {
			data = super.visit(node, data);
		} else {
			// Reached only when the chosen pattern failed; for inner class Outer.bad_name the
			// arguments are bad_name, Class (inner) and the pattern source.
			asCtx(data).addViolation(node, new Object[] { type, classKind, pattern.pattern() });
		}

		return data;
	}

	@Override
	public Object visit(ASTUserEnum node, Object data) {
        String enumName = node.getQualifiedName().toString();
        Pattern enumNamePattern = getProperty(PROP_REGEX_ENUM);
        if (enumName.contains(".")) {
            // inner enums are not checked
            return data;
        }

        if (enumNamePattern.matcher(enumName).matches()) {
            return super.visit(node, data);
        }

        // The message reports the qualified name; nested enums never reach here, so it is a name
        // with no dot in it.
        asCtx(data).addViolation(node, new Object[] { node.getQualifiedName().toString(), PROP_REGEX_ENUM.description(), enumNamePattern.pattern() });
        return data;
	}


	@Override
	public Object visit(ASTUserInterface node, Object data) {
        String interfaceName = node.getQualifiedName().toString();
        Pattern interfaceNamePattern = getProperty(PROP_REGEX_INTERFACE);
        if (interfaceName.contains(".")) {
            // A nested interface such as Outer.Shape is checked as Shape, against the same pattern
            // as a top-level one.
            interfaceName = interfaceName.split("\\.")[1];
        }
        if (interfaceNamePattern.matcher(interfaceName).matches()) {
            return super.visit(node, data);
        }

        // Reports the name actually checked, so a nested interface is named without its outer
        // class.
        asCtx(data).addViolation(node, new Object[] { interfaceName, PROP_REGEX_INTERFACE.description(), interfaceNamePattern.pattern() });
        return data;
	}


}
