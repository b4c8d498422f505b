/*
 * Immutable holder for a value that may be null. Unlike java.util.Optional, of() accepts null, so
 * of(null) behaves exactly like empty().
 */
package com.evvirio.neckmassager.util;

public class Optional<M> {

   private final M optional;

   public Optional(M value) {
      optional = value;
   }

   public static <M> Optional<M> of(M value) {
      // Do not use Objects.requireNonNull(value) here!
      return new Optional<>(value);
   }

   public static <M> Optional<M> empty() {
      return new Optional<>(null);
   }

   /**
    * Emptiness is defined only as the held reference being null.
    */
   public boolean isEmpty() {
      return optional == null;
   }

   public boolean isNonempty() {
      return !isEmpty();
   }

   public M get() {
      return optional;
   }

   @Override
   public String toString() {
      // Includes the identity string from Object plus the held value, printing "null" when empty.
      return "<" + super.toString() + " content: " + get() + ">";
   }
}
