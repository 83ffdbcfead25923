package Brinotia;

class ErrorHandlers {
    static DecodeException[] current() {
        return null;
    }
}
