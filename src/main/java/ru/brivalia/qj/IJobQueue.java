package ru.brivalia.qj;

import java.util.concurrent.Callable;

/**
  Организация передачи Callable, которые будут исполнены позже.
*/
public interface IJobQueue
  {
    /**
      Установить задание на исполнение позже.

      @param call указатель на исполняемый объект.
    */
    public boolean enqueue( Callable< Boolean> call);
  }
