package Brinotia;

public interface Fragment {
}
