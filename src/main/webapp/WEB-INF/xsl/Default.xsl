<?xml version="1.0" encoding="UTF-8"?>
<!-- The generic view: a document's data, its rows as a table, and the inputs a form needs.
	A view's own stylesheet imports this one and overrides only what differs (template "body"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>

	<xsl:variable name="common" select="'|title|user|lang|url|request|error|error_nr|edit|field|row|'"/>

	<xsl:template match="/">
		<html>
			<head><title><xsl:value-of select="*/title"/> - <xsl:value-of select="*/request"/></title></head>
			<body>
				<xsl:apply-templates select="*" mode="head"/>
				<xsl:apply-templates select="*" mode="body"/>
			</body>
		</html>
	</xsl:template>

	<xsl:template match="*" mode="head">
		<h1><xsl:value-of select="title"/></h1>
		<p><xsl:value-of select="user"/></p>
		<xsl:if test="error">
			<p class="error" style="color:red"><xsl:value-of select="error"/></p>
		</xsl:if>
	</xsl:template>

	<xsl:template match="*" mode="body">
		<xsl:call-template name="data"/>
		<xsl:call-template name="rows"/>
		<xsl:call-template name="form"/>
	</xsl:template>

	<!-- the document's own data -->
	<xsl:template name="data">
		<dl>
			<xsl:for-each select="*[not(contains($common, concat('|', name(), '|')))]">
				<dt><xsl:value-of select="name()"/></dt>
				<dd><xsl:apply-templates select="." mode="value"/></dd>
			</xsl:for-each>
		</dl>
	</xsl:template>

	<xsl:template match="*" mode="value">
		<xsl:choose>
			<xsl:when test="*">
				<ul>
					<xsl:for-each select="*">
						<li><xsl:value-of select="name()"/>: <xsl:apply-templates select="." mode="value"/></li>
					</xsl:for-each>
				</ul>
			</xsl:when>
			<xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- query rows -->
	<xsl:template name="rows">
		<xsl:if test="row">
			<table border="1">
				<tr><xsl:for-each select="row[1]/*"><th><xsl:value-of select="name()"/></th></xsl:for-each></tr>
				<xsl:for-each select="row">
					<tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
				</xsl:for-each>
			</table>
		</xsl:if>
	</xsl:template>

	<!-- back to the same request: the fields, OK (ID_RETURN=1) and close (ID_RETURN=9) -->
	<xsl:template name="form">
		<form method="post" action="{url}">
			<input type="hidden" name="REQUEST" value="{request}"/>
			<xsl:for-each select="field">
				<label><xsl:value-of select="name"/> <input type="text" name="{name}" value="{value}"/></label><br/>
			</xsl:for-each>
			<button type="submit" name="ID_RETURN" value="1">OK</button>
			<button type="submit" name="ID_RETURN" value="9">Sulge</button>
		</form>
	</xsl:template>
</xsl:stylesheet>
