/*
 * Migration patch for version 1.34 that adds the email registration form title HTML resource for
 * every portal language.
 */
package org.cyberix.portal.management.database.migration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

/**
 * Скрипт обновления версии 1.34
 */
@Migration ( major = 1, minor = 34 )
public class MigrationV1_34 {
	/**
	 * Добавляет HTML ресурс заголовка формы регистрации по email
	 * @param connection connection
	 * @throws SQLException ошибка вызова sql
	 */
	@Patch ( version = 0, description = "Add email registration tag for email authorization" )
	public void addEmailRegTag(Connection connection) throws SQLException {
		// Video processing is disabled because this patch only adds HTML, so no video can be
		// requested through this loader.
		MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
		try {
			// LanguageSet.UNIVERSE asks for the resource in every known language, so a template
			// must exist for each one.
			migrator.addHtmlResource(LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE, LanguageSet.UNIVERSE);
		} catch (IOException ioExc) {
			// The patch method declares only SQLException, so template read errors are rethrown
			// unchecked and still stop the migration.
			throw new RuntimeException(ioExc);
		}
	}
}
