package Brinotia;

public interface ItemPart {
}
