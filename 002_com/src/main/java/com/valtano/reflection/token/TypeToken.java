/*
 * Captures a generic type at runtime, either from the type argument of a subclass or from a
 * supplied Type, and canonicalizes it with Gson's internal helpers. Each constructor computes the
 * raw class and hash once, so the getters and hashCode just return stored fields.
 */
package com.valtano.reflection.token;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Holds a generic type for use at runtime. Two tokens are equal when $Gson$Types.equals matches their
 * stored types, whatever subclass created them.
 */
public class TypeToken<T> {
   final Class<? super T> rawType;
   final Type runtimeType;
   final int hash;

   protected TypeToken() {
      // Works only when this is a direct subclass that names T: for example, new
      // TypeToken<List<String>>(){} yields List<String> with raw type List.
      this.runtimeType = getSuperclassTypeArgument(this.getClass());
      this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.runtimeType);
      this.hash = this.runtimeType.hashCode();
   }

   TypeToken(Type type) {
      // A null type fails the precondition check before it is canonicalized.
      this.runtimeType = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
      this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.runtimeType);
      this.hash = this.runtimeType.hashCode();
   }

   static Type getSuperclassTypeArgument(Class<?> subclass) {
      Type superclass = subclass.getGenericSuperclass();
      if(superclass instanceof Class) {
         // Reached when the subclass extends the raw TypeToken without a type argument, so there
         // is no T to read.
         throw new RuntimeException("Missing type parameter.");
      } else {
         ParameterizedType parameterized = (ParameterizedType)superclass;
         return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
      }
   }

   public final Class<? super T> getRawType() {
      return this.rawType;
   }

   public final Type getType() {
      return this.runtimeType;
   }

   @Override
   public final int hashCode() {
      return this.hash;
   }

   @Override
   public final boolean equals(Object o) {
      return o instanceof TypeToken && $Gson$Types.equals(this.runtimeType, ((TypeToken)o).runtimeType);
   }

   @Override
   public final String toString() {
      return $Gson$Types.typeToString(this.runtimeType);
   }

   public static TypeToken<?> of(Type type) {
      return new TypeToken<>(type);
   }

   public static <T> TypeToken<T> of(Class<T> type) {
      return new TypeToken<>(type);
   }
}
