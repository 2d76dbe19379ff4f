/*
 * Stores a UUID as its 36-character hyphenated text; null stays null.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.UUID;

@Converter
public class UuidStringConverter implements AttributeConverter<UUID, String> {

    @Override
    public String convertToDatabaseColumn(UUID valor) {
        // UUID.toString writes lowercase hexadecimal in groups of 8-4-4-4-12 digits.
        return valor == null ? null : valor.toString();
    }

    @Override
    public UUID convertToEntityAttribute(String coluna) {
        // Malformed text makes UUID.fromString throw IllegalArgumentException; upper- and
        // lowercase hex read back as the same UUID.
        return coluna == null ? null : UUID.fromString(coluna);
    }
}
