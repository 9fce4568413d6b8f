package se.zenmelia.phantom.auth;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Java version specification
 */
public class JavaVersion {
	/**
	 * Ordered list of rules
	 */
	private final ArrayList<VersionRule> rules = new ArrayList<>();

	/**
	 * Create an empty specification (no version matches)
	 */
	public JavaVersion() { }

	/**
	 * Create a version specification
	 * @param specification String specification
	 * @throws ParseException if the specification is malformed
	 */
	public JavaVersion(String specification) throws ParseException {
		if(specification != null) {
			specification = specification.trim();
			if(!specification.isEmpty()) {
				// Rules are separated by single spaces only; tabs stay inside a token, and runs of
				// spaces yield no empty tokens.
				var tokenizer = new StringTokenizer(specification, " ");
				while(tokenizer.hasMoreTokens()) {
					this.rules.add(new VersionRule(tokenizer.nextToken().trim()));
				}
			}
		}
	}

	/**
	 * Check if a version matches this specification
	 * @param version String version to verify
	 * @return True on match
	 * @throws ParseException on invalid input
	 */
	public boolean matches(String version) throws ParseException {
		// Null or blank input is rejected even when there are no rules.
		if (version == null) throw new ParseException("Null version", 0);
		version = version.trim();
		if(version.isEmpty()) throw new ParseException("Empty version", 0);

		// Rules are alternatives: the first match wins, so order matters only for cost.
		for(var rule : this.rules) {
			if(rule.matches(version)) {
				return true;
			}
		}

		// Also the result when the specification was null or blank, since no rules exist.
		return false;
	}
}
