<?xml version="1.0" encoding="UTF-8"?>
<!-- Error page: the error only, and a way back to the main page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:import href="Default.xsl"/>

	<xsl:template match="*" mode="body">
		<h2>Viga</h2>
		<p><a href="{url}?REQUEST=MenuFrame">Pealeht</a></p>
	</xsl:template>
</xsl:stylesheet>
