package Brinotia;

final class ContentFilter implements Filter {
  
  final String content;
  
  ContentFilter(String content) {
    this.content = content;
  }

  @Override
  public boolean accept(Object[] args) {
    // the seed is unpacked but not used
    ((Long) args[0]).longValue();
    return ((CharSequence) args[1]).equals(content);
  }
}
