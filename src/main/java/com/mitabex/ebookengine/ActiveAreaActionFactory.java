package com.mitabex.ebookengine;

import java.util.HashMap;

/**
 * 
 * Описывает базовое создание реализации ActiveAreaAction.
 * 
 */
public abstract class ActiveAreaActionFactory {

    /**
     * Создает в зависимости от реализации ActiveAreaAction на основании типа Action.
     * 
     * @param type тип Action.
     * @param params расширяемый список параметров, зависимый от типа Action.
     */
    protected abstract ActiveAreaAction create(ActiveAreaAction.Type type, HashMap<String, Object> params);
}
