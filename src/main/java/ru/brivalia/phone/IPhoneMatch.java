package ru.brivalia.phone;

/**
 * Returns true when the given number meets the implementation's rule.
 */
public interface IPhoneMatch
  {
    /**
      Проверка, что телефон соответствует определённым требованиям.

      @param phone номер телефона.
    */
    public boolean match( String phone);
  }
