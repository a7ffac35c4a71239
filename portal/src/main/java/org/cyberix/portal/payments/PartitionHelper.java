/*
 * Maintains monthly partitions of a table, each named pYYYY_MM and holding rows below a Unix
 * timestamp bound one month after its start. dropOutdatedPartitions reads the partition names in
 * the connection's catalog, drops those whose month starts before a cutoff, and returns the newest
 * partition month it saw. That result is meant to be passed as latestPartitionDate to
 * addPartitions, which creates one partition per month up to an end date, continuing after the
 * newest existing one.
 */
package org.cyberix.portal.payments;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.cyberix.portal.exception.CyberixException;

public final class PartitionHelper {

    private static final DateTimeFormatter PARTITION_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Parses and formats names made of p followed by year_month; when parsing, the day defaults to
     * 1 because the name carries no day and a LocalDate needs one.
     */
    private static final DateTimeFormatter PARTITION_NAME_FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("'p'yyyy_MM")
            .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
            .toFormatter();

    public static LocalDate dropOutdatedPartitions(String tableName, LocalDate olderThan, Connection connection) throws SQLException, CyberixException {
        Statement statement = connection.createStatement();
        LocalDate latestPartitionDate = null;
        List<String> dropPartitionSqls = new ArrayList<>();
        String partitionNamesSql = String.format("SELECT PARTITION_NAME FROM INFORMATION_SCHEMA.PARTITIONS " +
                "WHERE TABLE_SCHEMA = \"%s\" and TABLE_NAME = \"%s\" ORDER BY PARTITION_NAME ASC", connection.getCatalog(), tableName);

        ResultSet rs = statement.executeQuery(partitionNamesSql);
        // Rows come back in ascending name order, and the pYYYY_MM layout sorts the same way as
        // the months. The last row therefore leaves latestPartitionDate at the newest partition,
        // whether or not it is dropped; with no rows it stays null.
        while (rs.next()){
            String partitionName = rs.getString(1);
            // A null name means the table has no partitions to work with, so the method stops with
            // error code 4004 and drops nothing.
            if (partitionName == null)
                throw new CyberixException(4004, "Partitions not found");

            LocalDate partitionDate = LocalDate.parse(partitionName, PARTITION_NAME_FORMATTER);
            // The comparison uses the first day of the partition's month, so a cutoff on the 15th
            // also drops the partition of that same month.
            if (partitionDate.isBefore(olderThan)) {
                String dropPartitionSql = String.format("ALTER TABLE `%s` DROP PARTITION %s", tableName, partitionName);
                dropPartitionSqls.add(dropPartitionSql);
            }

            latestPartitionDate = partitionDate;
        }


        // Drops run only after the loop because executing on the same Statement would close the
        // ResultSet still being read.
        if (!dropPartitionSqls.isEmpty()) {
            for (String sql : dropPartitionSqls)
                statement.addBatch(sql);

            statement.executeBatch();
        }

        return latestPartitionDate;
    }

    public static void addPartitions(String tableName, LocalDate startPeriod, LocalDate endPeriod,
                                     @Nullable LocalDate latestPartitionDate, Connection connection) throws SQLException {

        // latestPartitionDate.isAfter(endPeriod) -- all partitions are created
        if (latestPartitionDate == null || !latestPartitionDate.isAfter(endPeriod)) {

            // If the newest partition is in or after startPeriod's month, continue from the first
            // of the following month so existing partitions are not added again; otherwise use
            // startPeriod as given.
            LocalDate startDate = (latestPartitionDate != null && !latestPartitionDate.isBefore(startPeriod.withDayOfMonth(1)))
                    ? latestPartitionDate.plusMonths(1).withDayOfMonth(1)
                    : startPeriod;

            List<String> addPartitionSqls = new ArrayList<>();
            // Each step keeps the day of startDate. A start on the 10th yields partitions bounded
            // by the 10th of each following month, while a start on the 1st yields whole calendar
            // months.
            for (LocalDate date = startDate; !date.isAfter(endPeriod); date = date.plusMonths(1)) {
                String partitionName = PARTITION_NAME_FORMATTER.format(date);
                String partitionDateEnd = PARTITION_DATE_FORMATTER.format(date.plusMonths(1));
                String addPartitionSql = String.format("ALTER TABLE `%s` ADD PARTITION (PARTITION %s VALUES LESS THAN (UNIX_TIMESTAMP(\"%s\")))",
                        tableName, partitionName, partitionDateEnd);
                addPartitionSqls.add(addPartitionSql);
            }

            // The list is empty when the newest partition is already in endPeriod's month, because
            // startDate then lands past endPeriod.
            if (!addPartitionSqls.isEmpty()) {
                Statement statement = connection.createStatement();
                for (String sql : addPartitionSqls)
                    statement.addBatch(sql);

                statement.executeBatch();
            }
        }
    }

    private PartitionHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
