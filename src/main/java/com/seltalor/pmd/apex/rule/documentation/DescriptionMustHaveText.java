/*
 * Reports each Apex property whose own ApexDoc comments lack @description text of a minimum
 * length. On each visit, every "length" in the configured format is replaced by minLength and the
 * result is compiled. The property is reported unless some formal comment directly under it
 * matches.
 */
package com.seltalor.pmd.apex.rule.documentation;

import java.util.regex.Pattern;

import net.sourceforge.pmd.lang.apex.ast.ASTFormalComment;
import net.sourceforge.pmd.lang.apex.ast.ASTProperty;
import net.sourceforge.pmd.lang.apex.rule.documentation.ApexDocRule;
import net.sourceforge.pmd.lang.rule.RuleTargetSelector;
import net.sourceforge.pmd.properties.PropertyDescriptor;
import net.sourceforge.pmd.properties.PropertyFactory;

import org.jetbrains.annotations.NotNull;

public class DescriptionMustHaveText extends ApexDocRule {

    private static final PropertyDescriptor<String> PROP_DESCRIPTION_FORMAT = PropertyFactory.stringProperty(
                    "descriptionFormat")
            .defaultValue("@description\\s+.{length,}+\\s")
            .desc("The format for the text value of the @description ApexDoc tag.")
            .build();

    /**
     * Kept as a string because its text is spliced verbatim into descriptionFormat in place of
     * "length".
     */
    private static final PropertyDescriptor<String> PROP_MINLENGTH = PropertyFactory.stringProperty(
                    "minLength")
            .defaultValue("10")
            .desc("Minimum length for the text value of the @description ApexDoc tag.")
            .build();

    public DescriptionMustHaveText() {
        definePropertyDescriptor(PROP_DESCRIPTION_FORMAT);
        definePropertyDescriptor(PROP_MINLENGTH);
    }

    @NotNull
    @Override
    protected RuleTargetSelector buildTargetSelector() {
        return RuleTargetSelector.forTypes(ASTProperty.class);
    }

    @Override
    public Object visit(ASTProperty node, Object data) {

        // The descriptionFormat pattern, with "length" replaced by minLength, is searched in the
        // image lowercased, so "@Description" or "@DESCRIPTION" also counts.
        Pattern descriptionFormat = Pattern.compile(
                getProperty(PROP_DESCRIPTION_FORMAT).replace("length", getProperty(PROP_MINLENGTH)));
        // A property with no formal comment child gives an empty stream and is reported.
        if (node.children(ASTFormalComment.class).filter((apexDocComment) -> {
            return descriptionFormat.matcher(apexDocComment.getImage().toLowerCase()).find();
        }).isEmpty()) {
            asCtx(data).addViolation(node);
        }

        return data;
    }
}
