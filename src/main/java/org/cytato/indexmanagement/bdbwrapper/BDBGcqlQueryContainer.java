package org.cytato.indexmanagement.bdbwrapper;

import java.util.ArrayList;

import org.cytato.indexmanagement.common.IndexException;

/**
 * A CQL query read as a disjunction of conjunctions: terms <code>field relation "value"</code>
 * joined by <code>and</code>, each <code>or</code> starting another conjunction, e.g.
 * <code>a &gt; "5" and b = "x" or c = "y"</code>. A value is quoted (with \" and \\ inside) or a
 * single word; a relation is a run of the signs &lt; &gt; = ! or a word. Parentheses are not
 * read.
 */
public class BDBGcqlQueryContainer {

	/** One condition of a conjunction. */
	public static class SingleTerm {
		private final String field;
		private final String relation;
		private final String value;

		public SingleTerm(String field, String relation, String value) {
			this.field = field;
			this.relation = relation;
			this.value = value;
		}

		public String getField() {
			return field;
		}

		public String getRelation() {
			return relation;
		}

		public String getValue() {
			return value;
		}
	}

	private final ArrayList<ArrayList<SingleTerm>> queries = new ArrayList<ArrayList<SingleTerm>>();

	public BDBGcqlQueryContainer(String query) throws IndexException {
		ArrayList<String> tokens = new ArrayList<String>();
		ArrayList<Boolean> quoted = new ArrayList<Boolean>();
		int i = 0;
		// A token is a quoted value, a run of the signs <>=!, or a word; whitespace only separates
		// tokens. quoted stays parallel to tokens, one flag per token.
		while (i < query.length()) {
			char c = query.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '"') {
				StringBuilder value = new StringBuilder();
				for (i++; i < query.length() && query.charAt(i) != '"'; i++) {
					// A backslash is dropped and the character after it is kept, so \" gives " and
					// \\ gives \. A backslash in the last position is kept.
					if (query.charAt(i) == '\\' && i + 1 < query.length())
						i++;
					value.append(query.charAt(i));
				}
				// i++ steps past the closing quote. Reaching the end first means the quote was
				// never closed.
				if (i++ >= query.length())
					throw new IndexException("Unmatched \" in query: " + query);
				tokens.add(value.toString());
				quoted.add(true);
			} else if (c == '(' || c == ')') {
				throw new IndexException("Parentheses are not supported in query: " + query);
			} else {
				int start = i;
				// A token ends where a sign meets a non-sign, so a>="5" gives a, >=, 5.
				boolean sign = "<>=!".indexOf(c) != -1;
				while (i < query.length() && !Character.isWhitespace(query.charAt(i)) && "\"()".indexOf(query.charAt(i)) == -1
						&& ("<>=!".indexOf(query.charAt(i)) != -1) == sign)
					i++;
				tokens.add(query.substring(start, i));
				quoted.add(false);
			}
		}
		ArrayList<SingleTerm> conjunction = new ArrayList<SingleTerm>();
		// Terms come in groups of four tokens: field, relation, value and joint.
		for (int t = 0; t < tokens.size(); t += 4) {
			// The field and relation must be unquoted; the value may be either.
			if (t + 2 >= tokens.size() || quoted.get(t) || quoted.get(t + 1))
				throw new IndexException("Expected field relation value at term " + (t / 4 + 1) + " of query: " + query);
			conjunction.add(new SingleTerm(tokens.get(t), tokens.get(t + 1), tokens.get(t + 2)));
			if (t + 3 < tokens.size()) {
				String joint = tokens.get(t + 3);
				// A quoted or / and is read as a value, never as a joint.
				if (joint.equalsIgnoreCase("or") && !quoted.get(t + 3)) {
					queries.add(conjunction);
					conjunction = new ArrayList<SingleTerm>();
				} else if (!joint.equalsIgnoreCase("and") || quoted.get(t + 3) || t + 4 >= tokens.size())
					throw new IndexException("Expected and/or between terms, found " + joint + " in query: " + query);
			}
		}
		// Reached by an empty query, and by a trailing or, which leaves a new, empty conjunction.
		if (conjunction.isEmpty())
			throw new IndexException("Empty query: " + query);
		queries.add(conjunction);
	}

	/** One list of terms per conjunction, in the order written. */
	public ArrayList<ArrayList<SingleTerm>> getQueries() {
		return queries;
	}
}
