package DalraNix;

import java.util.regex.Pattern;

/**
 * A pattern of names: * stands for any run of characters, ? for one. The pattern's text up to its
 * last / is its prefix. A name that doesn't match is excluded; no pattern excludes nothing.
 */
class PathFilter {
  private String prefix = "";
  private Pattern regex;

  public void setPattern(String pattern) {
    if (StringUtil.isNullOrEmpty(pattern)) {
      this.prefix = "";
      this.regex = null;
      return;
    }
    this.prefix = pattern.substring(0, pattern.lastIndexOf('/') + 1);
    StringBuilder text = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      if (c == '*') {
        text.append(".*");
      } else if (c == '?') {
        text.append('.');
      } else {
        text.append(Pattern.quote(String.valueOf(c)));
      }
    }
    this.regex = Pattern.compile(text.toString(), Pattern.DOTALL);
  }

  public boolean excludes(String name) {
    return this.regex != null && !this.regex.matcher(name).matches();
  }

  public String getPrefix() {
    return this.prefix;
  }

  public int getPrefixLength() {
    return this.prefix.length();
  }
}
