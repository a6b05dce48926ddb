/*
 * Checks each Apex rule by loading the packaged ruleset and running it with PmdRun.violations on
 * Apex source held in a string. Each test compares the returned "line:message" list, where line
 * numbers count from 1 within that string. Several tests reuse CRUD_BODY or repo(...), changing
 * only the class header, name or sharing keyword, so the expected lines stay put. The last test
 * builds a probe rule in code instead. That rule writes Helper's answers into a static list, which
 * the test clears before the run and reads afterwards.
 */
package com.seltalor.pmd.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.seltalor.pmd.PmdRun;
import com.seltalor.pmd.apex.internal.Helper;

import net.sourceforge.pmd.lang.LanguageRegistry;
import net.sourceforge.pmd.lang.apex.ast.ASTUserClass;
import net.sourceforge.pmd.lang.apex.rule.AbstractApexRule;
import net.sourceforge.pmd.lang.rule.RuleSet;
import net.sourceforge.pmd.lang.rule.RuleSetLoader;

/**
 * Runs the Apex rules through rulesets/seltalor-apex.xml, as PMD loads it, on
 * Apex sources held here.
 */
class ApexRulesTest {

    /**
     * Runs the Apex ruleset on one file and lists the violations of one rule
     * as "line:message".
     */
    private static List<String> violations(String ruleName, String fileName, String source) {
        // The ruleset is loaded again on every call, so no rule instance or state carries over
        // from one test to the next.
        return PmdRun.violations(new RuleSetLoader().loadFromResource("rulesets/seltalor-apex.xml"),
                ruleName, fileName, source);
    }

    private static final String CRUD_BODY = " {\n"
            + "    public void run(List<Account> accounts) {\n"
            + "        insert new Account(Name = 'x');\n"
            + "        accounts = [SELECT Id FROM Account];\n"
            + "        Database.update(accounts);\n"
            + "        Database.executeBatch(new AccountJob());\n"
            + "    }\n"
            + "}\n";

    @Test
    void crudMustBeInRepo() {
        String message = "CRUD operations and database calls must live in a Repo class";
        assertEquals(List.of("3:" + message, "4:" + message, "5:" + message),
                violations("CRUDMustBeInRepo", "AccountService.cls", "public class AccountService" + CRUD_BODY));
        assertEquals(List.of(), violations("CRUDMustBeInRepo", "AccountRepo.cls", "public class AccountRepo" + CRUD_BODY));
        assertEquals(List.of(), violations("CRUDMustBeInRepo", "AccountServiceTest.cls",
                "@IsTest\nprivate class AccountServiceTest" + CRUD_BODY));
    }

    @Test
    void simulatedTestCoverage() {
        // six() has six i++ and five() has five. Only six() goes over the allowed 5, and it is
        // reported at its declaration line.
        String source = "public class Counter {\n"
                + "    public void six() {\n"
                + "        Integer i = 0;\n"
                + "        i++; i++; i++; i++; i++; i++;\n"
                + "    }\n"
                + "    public void five() {\n"
                + "        Integer i = 0;\n"
                + "        i++; i++; i++; i++; i++;\n"
                + "    }\n"
                + "}\n";
        assertEquals(List.of("2:Method has 6 postfix expressions, more than the 5 allowed (simulated test coverage)"),
                violations("SimulatedTestCoverage", "Counter.cls", source));
    }

    @Test
    void systemUnderTestMocking() {
        // The first two methods call the method they name in mockingMethodCall. In the second the
        // names differ only in case ('doWork' and dowork), yet it is still expected, so the match
        // is case-insensitive. A call with no argument and a method with no mocking call expect
        // nothing.
        String source = "public class WorkTest {\n"
                + "    public void mocksAndCalls(Service svc) {\n"
                + "        svc.mockingMethodCall('load');\n"
                + "        svc.load();\n"
                + "    }\n"
                + "    public void mocksAndCallsInOtherCase(Service svc) {\n"
                + "        svc.mockingMethodCall('doWork');\n"
                + "        svc.dowork();\n"
                + "    }\n"
                + "    public void mocksWithoutArgument(Service svc) {\n"
                + "        svc.mockingMethodCall();\n"
                + "        svc.load();\n"
                + "    }\n"
                + "    public void callsOnly(Service svc) {\n"
                + "        svc.load();\n"
                + "    }\n"
                + "}\n";
        String message = "Method calls a method that it mocks itself";
        assertEquals(List.of("2:" + message, "6:" + message), violations("SystemUnderTestMocking", "WorkTest.cls", source));
    }

    @Test
    void extendedClassNamingConventions() {
        String source = "public class Outer {\n"
                + "    public abstract class Base {}\n"
                + "    public abstract class base_x {}\n"
                + "    public class Inner {}\n"
                + "    public class inner_x {}\n"
                + "    public interface Shape {}\n"
                + "    public interface shape_x {}\n"
                + "}\n";
        // Only names starting in lower case are expected. The message prefix names the kind:
        // abstract class, inner class, interface, outer class or enum.
        String pattern = " does not match the pattern [A-Z][a-zA-Z0-9_]*";
        assertEquals(List.of("3:Abstract class name base_x" + pattern, "5:Class (inner) name inner_x" + pattern,
                "7:Interface name shape_x" + pattern),
                violations("ExtendedClassNamingConventions", "Outer.cls", source));
        assertEquals(List.of("1:Class (outer) name my_service" + pattern),
                violations("ExtendedClassNamingConventions", "my_service.cls", "public class my_service {}\n"));
        assertEquals(List.of("1:Enum name color" + pattern),
                violations("ExtendedClassNamingConventions", "color.cls", "public enum color { RED }\n"));
        assertEquals(List.of(), violations("ExtendedClassNamingConventions", "Color.cls", "public enum Color { RED }\n"));
    }

    @Test
    void descriptionMustHaveText() {
        // name passes with a 15-character description. other has no ApexDoc, empty has the tag
        // with no text, and brief has "Name" at 4 characters, below the 10 required. Each is
        // reported at its property line, not at its comment.
        String source = "public class Props {\n"
                + "    /**\n"
                + "     * @description Holds the name.\n"
                + "     */\n"
                + "    public String name { get; set; }\n"
                + "    public String other { get; set; }\n"
                + "    /**\n"
                + "     * @description\n"
                + "     */\n"
                + "    public String empty { get; set; }\n"
                + "    /**\n"
                + "     * @description Name\n"
                + "     */\n"
                + "    public String brief { get; set; }\n"
                + "}\n";
        String message = "Property needs an ApexDoc @description of at least 10 characters";
        assertEquals(List.of("6:" + message, "10:" + message, "14:" + message),
                violations("DescriptionMustHaveText", "Props.cls", source));
    }

    @Test
    void headerNeedsSeeAnnotation() {
        String message = "Class that extends or implements another type needs an ApexDoc header with @see";
        assertEquals(List.of("1:" + message),
                violations("HeaderNeedsSeeAnnotation", "Job.cls", "public class Job implements Schedulable {}\n"));
        assertEquals(List.of("4:" + message), violations("HeaderNeedsSeeAnnotation", "Job.cls",
                "/**\n * Runs nightly.\n */\npublic class Job implements Schedulable {}\n"));
        assertEquals(List.of("1:" + message), violations("HeaderNeedsSeeAnnotation", "Job.cls",
                "public class Job implements Schedulable {\n    /** @see Schedulable */\n    public void run() {}\n}\n"));
        assertEquals(List.of(), violations("HeaderNeedsSeeAnnotation", "Job.cls",
                "/**\n * @see Schedulable\n */\npublic class Job implements Schedulable {}\n"));
    }

    @Test
    void testClassMustHaveSee() {
        assertEquals(List.of("2:Test class needs an ApexDoc @see reference"),
                violations("TestClassMustHaveSee", "JobTest.cls", "@IsTest\nprivate class JobTest {}\n"));
        assertEquals(List.of(), violations("TestClassMustHaveSee", "JobTest.cls",
                "/**\n * @see Job\n */\n@IsTest\nprivate class JobTest {}\n"));
    }

    @Test
    void mockedMethodTestedRunsOnMethodCalls() {
        String source = "public class Calls {\n"
                + "    public void run(Service svc) {\n"
                + "        svc.mockLoad();\n"
                + "        svc.load();\n"
                + "    }\n"
                + "}\n";
        // A mockLoad call followed by load in this class is expected to yield no violation.
        assertEquals(List.of(), violations("MockedMethodTested", "Calls.cls", source));
    }

    private static String repo(String header, String sharing) {
        return "/**\n"
                + " * " + header + "\n"
                + " */\n"
                + "public " + sharing + " class AccountRepo extends BaseRepo {\n"
                + "    public List<Account> all() {\n"
                + "        Database.query('SELECT Id FROM Account', AccessLevel.SYSTEM_MODE);\n"
                + "        List<Account> accounts = [SELECT Id FROM Account WITH SYSTEM_MODE];\n"
                + "        return queryUnsafe();\n"
                + "    }\n"
                + "}\n";
    }

    @Test
    void safeRepoCheck() {
        // The four findings match the four lines placed by repo(...).
        List<String> reported = List.of("4:Class is without sharing", "6:Database call with SYSTEM_MODE",
                "7:SOQL statement with SYSTEM_MODE", "8:Unsafe repo method call");
        assertEquals(reported, violations("SafeRepoCheck", "AccountRepo.cls", repo("Reads accounts.", "without sharing")));
        assertEquals(reported, violations("SafeRepoCheck", "AccountRepo.cls",
                repo("No ApexDoc header.", "without sharing").replace("/**", "/*")));
        // With sharing, or with a header carrying @justification, every finding is expected to go,
        // including the SYSTEM_MODE calls.
        assertEquals(List.of(), violations("SafeRepoCheck", "AccountRepo.cls", repo("Reads accounts.", "with sharing")));
        assertEquals(List.of(), violations("SafeRepoCheck", "AccountRepo.cls",
                repo("@justification reads every account.", "without sharing")));
    }

    /** Records what Helper answers for each class that PMD hands it. */
    public static class HelperProbeRule extends AbstractApexRule {
        /**
         * Static, so the test can read what the instance PMD runs has recorded. Entries build up
         * across runs, which is why the test clears the list first.
         */
        static final List<String> ANSWERS = new ArrayList<>();

        @Override
        public Object visit(ASTUserClass node, Object data) {
            // One entry per visited class: its name, whether it is inner, whether it has inner
            // classes, and how many.
            ANSWERS.add(node.getSimpleName() + " " + Helper.isInnerClass(node) + " " + Helper.hasInnerClass(node)
                    + " " + Helper.getInnerClasses(node).size());
            // Handing on to super.visit lets PMD walk into nested classes, so Inner gets its own
            // entry.
            return super.visit(node, data);
        }
    }

    @Test
    void helperTellsInnerClasses() {
        HelperProbeRule probe = new HelperProbeRule();
        // The name must match the one PmdRun.violations filters on. The language is set because
        // the rule is built in code, not from a ruleset file.
        probe.setName("HelperProbe");
        probe.setLanguage(LanguageRegistry.PMD.getLanguageById("apex"));
        HelperProbeRule.ANSWERS.clear();
        // Only the run and the processing-error check matter here; the probe reports no
        // violations, so the returned list is ignored.
        PmdRun.violations(RuleSet.forSingleRule(probe), "HelperProbe", "Outer.cls",
                "public class Outer {\n    public class Inner {}\n}\n");
        // The outer class is visited before its inner class, and each entry reflects the nesting.
        assertEquals(List.of("Outer false true 1", "Inner true false 0"), HelperProbeRule.ANSWERS);
    }
}
