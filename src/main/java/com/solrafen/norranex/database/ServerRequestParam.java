package com.solrafen.norranex.database;

import java.io.Serializable;

/**
 * Input parameter of a web service datasource select. The value source is either a constant or
 * a filter variable ("&lt;name&gt;") that is replaced by the value before the request.
 */
public class ServerRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String valueSource;
    private final boolean required;
    private String value;

    public ServerRequestParam(String name, String valueSource, boolean required) {
        this.name = name;
        this.valueSource = valueSource;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getValueSource() {
        return valueSource;
    }

    public boolean isRequired() {
        return required;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return false if the parameter is required and has no value
     */
    public boolean isReady() {
        return !required || (value != null && !value.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerRequestParam)) return false;

        ServerRequestParam that = (ServerRequestParam) o;

        return required == that.required &&
                (name != null ? name.equals(that.name) : that.name == null) &&
                (valueSource != null ? valueSource.equals(that.valueSource) : that.valueSource == null) &&
                (value != null ? value.equals(that.value) : that.value == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (valueSource != null ? valueSource.hashCode() : 0);
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
