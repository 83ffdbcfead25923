package Brinotia;

import java.util.regex.Pattern;

/**
 * A filter that matches when the regular expression is found in the given text.
 */
final class RegexPredicate implements Filter {
  
  Pattern pattern;
  
  final String regex;
  RegexPredicate(String regex){
    this.regex = regex;
    this.pattern = Pattern.compile(this.regex);
  }

  @Override
  public boolean matches(Object[] params) {
    ((Long) params[0]).longValue();
    CharSequence rawText = (CharSequence) params[1];
    return pattern.matcher(rawText).find();
  }
  
}
