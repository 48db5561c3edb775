package ru.brivalia.http;

/**
 * One parameter of a POST request.
 */
public interface IPostParam {
}
