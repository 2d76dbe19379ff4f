/*
 * Stores a LocalDate as yyyy-MM-dd text; null stays null.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.LocalDate;

@Converter
public class LocalDateStringConverter implements AttributeConverter<LocalDate, String> {

    @Override
    public String convertToDatabaseColumn(LocalDate valor) {
        // LocalDate.toString gives four-digit years as yyyy-MM-dd; years beyond 9999 get a leading
        // plus sign, which LocalDate.parse reads back.
        return valor == null ? null : valor.toString();
    }

    @Override
    public LocalDate convertToEntityAttribute(String coluna) {
        // Text not in that ISO form makes LocalDate.parse throw DateTimeParseException.
        return coluna == null ? null : LocalDate.parse(coluna);
    }
}
