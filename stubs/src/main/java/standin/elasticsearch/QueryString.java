// Part of the Elasticsearch stand-in (see ElasticsearchStandIn): the "query_string" query over
// analysed text. Words (with * and ? wildcards and backslash escapes), "phrases", a leading - or +,
// AND, OR, NOT and parentheses; adjacent terms are joined by OR, as in Elasticsearch's default.
// Text is analysed by lower-casing and splitting at everything that is not a letter or a digit.
package standin.elasticsearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class QueryString {

    private final List<String> tokens = new ArrayList<>();
    private int position;
    private final List<List<String>> texts;

    private QueryString(String query, List<List<String>> texts) {
        this.texts = texts;
        tokenize(query);
    }

    /**
     * The score is a count of matching words and phrases summed over all fields, not the BM25
     * relevance score that Elasticsearch computes; negative (excluded) results come out as 0, the
     * same as no match.
     */
    static double score(String query, List<String> fieldTexts) {
        List<List<String>> texts = new ArrayList<>();
        for (String text : fieldTexts) {
            texts.add(analyze(text));
        }
        QueryString parser = new QueryString(query, texts);
        double score = parser.orExpression();
        return Math.max(score, 0);
    }

    static List<String> analyze(String text) {
        List<String> result = new ArrayList<>();
        for (String term : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!term.isEmpty()) {
                result.add(term);
            }
        }
        return result;
    }

    private void tokenize(String query) {
        StringBuilder current = new StringBuilder();
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\\' && i + 1 < query.length()) {
                current.append(query.charAt(++i));
            } else if (c == '"') {
                flush(current);
                int end = query.indexOf('"', i + 1);
                // An unclosed quote makes the rest of the query one phrase here, while
                // Elasticsearch rejects such a query as unparsable.
                end = end < 0 ? query.length() : end;
                tokens.add("\"" + query.substring(i + 1, end));
                i = end;
            } else if (c == '(' || c == ')') {
                flush(current);
                tokens.add(String.valueOf(c));
            } else if (Character.isWhitespace(c)) {
                flush(current);
            } else if ((c == '-' || c == '+') && current.length() == 0) {
                tokens.add(String.valueOf(c));
            } else {
                current.append(c);
            }
        }
        flush(current);
    }

    private void flush(StringBuilder current) {
        if (current.length() > 0) {
            tokens.add(current.toString());
            current.setLength(0);
        }
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : null;
    }

    // negative result: excluded; 0: not matched; positive: matched with that score
    private double orExpression() {
        double score = andExpression();
        boolean excluded = score < 0;
        double sum = Math.max(score, 0);
        while (peek() != null && !peek().equals(")")) {
            if (peek().equals("OR") || peek().equals("||")) {
                position++;
            }
            double next = andExpression();
            if (next < 0) {
                excluded = true;
            }
            sum += Math.max(next, 0);
        }
        if (excluded) {
            return -1;
        }
        return sum;
    }

    private double andExpression() {
        double score = unary();
        while ("AND".equals(peek()) || "&&".equals(peek())) {
            position++;
            double next = unary();
            score = score <= 0 || next <= 0 ? Math.min(Math.min(score, next), 0) : score + next;
        }
        return score;
    }

    private double unary() {
        String token = peek();
        if (token == null) {
            return 0;
        }
        position++;
        if (token.equals("-") || token.equals("NOT") || token.equals("!")) {
            double score = unary();
            return score > 0 ? -1 : 0.001;
        }
        if (token.equals("+")) {
            double score = unary();
            return score > 0 ? score : -1;
        }
        if (token.equals("(")) {
            double score = orExpression();
            // A missing closing parenthesis is accepted here. A stray one at top level ends
            // parsing in score and drops the tokens after it. Elasticsearch rejects both as parse
            // errors.
            if (")".equals(peek())) {
                position++;
            }
            return score;
        }
        if (token.startsWith("\"")) {
            return phrase(analyze(token.substring(1)));
        }
        return word(token.toLowerCase(Locale.ROOT));
    }

    private double word(String word) {
        Pattern wildcard = word.contains("*") || word.contains("?")
                ? Pattern.compile(Pattern.quote(word).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"))
                : null;
        List<String> analyzed = wildcard == null ? analyze(word) : null;
        if (analyzed != null && analyzed.size() > 1) {
            return phrase(analyzed);
        }
        double count = 0;
        for (List<String> text : texts) {
            for (String term : text) {
                if (wildcard != null ? wildcard.matcher(term).matches() : !analyzed.isEmpty() && term.equals(analyzed.get(0))) {
                    count++;
                }
            }
        }
        return count;
    }

    private double phrase(List<String> terms) {
        if (terms.isEmpty()) {
            return 0;
        }
        double count = 0;
        for (List<String> text : texts) {
            for (int i = 0; i + terms.size() <= text.size(); i++) {
                if (text.subList(i, i + terms.size()).equals(terms)) {
                    count++;
                }
            }
        }
        return count;
    }
}
