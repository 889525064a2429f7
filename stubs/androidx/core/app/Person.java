/* Stand-in for androidx.core's Person: the members the app calls, handing on to android.app.Person. */
package androidx.core.app;

/**
 * Wraps android.app.Person, which exists only from API 28; androidx's Person keeps its own fields
 * instead.
 */
public class Person {

    final android.app.Person person;

    private Person(android.app.Person person) {
        this.person = person;
    }

    public static class Builder {

        private final android.app.Person.Builder b = new android.app.Person.Builder();

        public Builder setName(CharSequence name) {
            b.setName(name);
            return this;
        }

        public Builder setImportant(boolean important) {
            b.setImportant(important);
            return this;
        }

        public Person build() {
            return new Person(b.build());
        }
    }
}
