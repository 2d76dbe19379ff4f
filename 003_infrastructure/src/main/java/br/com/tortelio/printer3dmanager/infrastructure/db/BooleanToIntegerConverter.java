/*
 * Stores a Boolean as 1 (true) or 0 (false); null stays null.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class BooleanToIntegerConverter implements AttributeConverter<Boolean, Integer> {

    @Override
    public Integer convertToDatabaseColumn(Boolean valor) {
        return valor == null ? null : (valor ? 1 : 0);
    }

    @Override
    public Boolean convertToEntityAttribute(Integer coluna) {
        // Any non-zero value reads as true, not only 1, so a column holding 2 or -1 maps to true;
        // only 0 maps to false.
        return coluna == null ? null : coluna != 0;
    }
}
