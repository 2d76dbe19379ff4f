/*
 * Stores an Instant as ISO-8601 UTC text of fixed width (nanoseconds always written, e.g.
 * 2026-01-02T03:04:05.000000000Z), so ordering the column as text orders it by time; null stays
 * null.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

@Converter
public class InstantStringConverter implements AttributeConverter<Instant, String> {

    private static final DateTimeFormatter FORMATO =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC);

    @Override
    public String convertToDatabaseColumn(Instant valor) {
        return valor == null ? null : FORMATO.format(valor);
    }

    @Override
    public Instant convertToEntityAttribute(String coluna) {
        return coluna == null ? null : Instant.parse(coluna);
    }
}
